/*
 * Queues API requests and releases them to a listener based on screen state, whether start has
 * been called, server throttling and available network. Every submit, network update and screen
 * change triggers run, which computes one ThrottleState and walks the queue, sending, holding or
 * failing each request by its type. start and stop also resume and pause the countdown of the
 * supplied NopTask, and each API success or failure resets that countdown.
 */
package galnofen.android.impl.api;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.plugin.callbacks.ScreenStatusChangeCallback;

public class ApiRequestThrottle extends ApiRequestContainer implements UpdateNetworkStatusCallback, ScreenStatusChangeCallback {

    enum ThrottleState {
        HighBandwidth,
        LowBandwidth,
        NoBandwidth,
        ServerThrottle,
        Hibernate, InitMissing, InitPhrase2Missing
    }

    private final ApiRequestThrottleListener apiRequestThrottleListener;
    private final NopTask nop;

    private NetworkStatus networkStatus;
    private boolean start;

    private final int maxConcurrencyLevel = 2;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private boolean screenOn = true;

    private boolean serverThrottle = false;

    public ApiRequestThrottle(ApiRequestThrottleListener apiRequestThrottleListener, GalnofenContext context, NopTask nop) {
        super();
        this.apiRequestThrottleListener = apiRequestThrottleListener;
        this.nop = nop;
        this.networkStatus = context.getNetworkStatus();
        // The throttle begins stopped, so the state stays InitMissing until start is called.
        this.stop();
    }

    public void start() {
        this.start = true;
        this.nop.getCountdown().resume();
    }

    public void stop() {
        this.start = false;
        this.nop.getCountdown().pause();
    }

    public void startServerThrottle() {
        this.serverThrottle = true;
    }

    public void stopServerThrottle() {
        this.serverThrottle = false;
    }

    public void submit(ApiRequest apiRequest) {
        synchronized (this) {
            if (this.contains(apiRequest) == false) {
                super.add(apiRequest);
            }
        }
        this.run();
    }

    /**
     * Checks in priority order: screen off gives Hibernate, then not started gives InitMissing,
     * then server throttling, then Wi-Fi or WAN. A connection that is online with neither still
     * counts as HighBandwidth, and only no connection at all gives NoBandwidth.
     */
    public ThrottleState throttleState() {
        networkStatus.update();

        ThrottleState state = ThrottleState.NoBandwidth;
        if (this.screenOn == false) {
            state = ThrottleState.Hibernate;
        } else if (start == false) {
            state = ThrottleState.InitMissing;
        } else if (this.serverThrottle) {
            state = ThrottleState.ServerThrottle;
        } else if (networkStatus.isWifiAvailable()) {
            state = ThrottleState.HighBandwidth;
        } else if (networkStatus.isWanAvailable()) {
            state = ThrottleState.LowBandwidth;
        } else if (networkStatus.isOnline()) {
            state = ThrottleState.HighBandwidth;
        }
        return state;
    }

    @Override
    public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
        this.run();
    }

    @Override
    public void onScreenStatusChange(boolean isScreenOn) {
        this.screenOn = isScreenOn;
        this.run();
    }

    public void onApiSuccess(ApiRequest apiRequest, ApiResponse apiResponse) {
        this.nop.getCountdown().reset();
    }

    public void onApiFail(ApiRequest apiRequest) {
        this.nop.getCountdown().reset();
    }

    public void run() {

        synchronized (this) {
            // The lock is reentrant, so a listener callback that submits on the same thread would
            // re-enter run; the running flag makes that nested call return at once.
            if (this.running.get()) {
                return;
            }
            
            this.running.set(true);

            Iterator<ApiRequest> it = this.apiRequests.iterator();
            // State is computed once per pass, so every request in this pass sees the same
            // conditions.
            ThrottleState state = this.throttleState();

            while (it.hasNext()) {
                ApiRequest apiRequest = it.next();

                if (apiRequest == null) {
                    continue;
                }

                switch (apiRequest.getType()) {
                    // Init requests go out in every state except NoBandwidth, including Hibernate,
                    // InitMissing and ServerThrottle.
                    case Init:
                        switch (state) {
                            case NoBandwidth:
                                continue;
                            default:
                                break;
                        }
                        break;
                    case Discardable:
                        switch (state) {
                            case NoBandwidth:
                            case Hibernate:
                            case InitMissing:
                                continue;
                            case ServerThrottle:
                                // Under server throttling, discardable requests are dropped from
                                // the queue and reported as failed instead of waiting.
                                it.remove();
                                this.apiRequestThrottleListener.failApiRequest(apiRequest);
                                continue;
                            default:
                                break;
                        }
                        break;
                    default:
                        // Default requests wait while there is no bandwidth, the screen is off or
                        // start has not been called; under server throttling they are still sent.
                        switch (state) {
                            case NoBandwidth:
                            case Hibernate:
                            case InitMissing:
                                continue;
                            default:
                                break;
                        }
                        break;
                }

                // The request is removed before hand-off, so the queue no longer holds a request
                // the listener is executing.
                it.remove();
                this.apiRequestThrottleListener.executeApiRequest(apiRequest);
            }
                    
            this.running.set(false);
        }

    }
}
