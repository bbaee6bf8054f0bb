/*
 * Holds an event name, an available count and a precise flag as mutable values. The no-argument
 * constructor leaves count 0, precise false and event null. The two-argument constructor sets
 * count and flag but not the event.
 */
package galnofen.android.takeover;

public class TakeoverAvailability {
    private String event;
    private int count = 0;
    private boolean isPrecise = false;

    public TakeoverAvailability() {
    }

    public TakeoverAvailability(int availableCount, boolean isPrecise) {
        this.count = availableCount;
        this.isPrecise = isPrecise;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getAvailableCount() {
        return count;
    }

    public boolean isPrecise() {
        return isPrecise;
    }

    public void setPrecise(boolean isPrecise) {
        this.isPrecise = isPrecise;
    }

    public void setAvailableCount(int count) {
        this.count = count;
    }

}
