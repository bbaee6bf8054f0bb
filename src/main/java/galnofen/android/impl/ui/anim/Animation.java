/*
 * Builds fresh Android view animations that slide a view horizontally across its parent or fade it
 * out. The four slide factories each create a TranslateAnimation measured in fractions of the
 * parent's width, running for 400 ms on an accelerating curve. Paired calls, such as out-to-left
 * with in-from-right, give matching page transitions. fadeOut lowers opacity over one second. Each
 * call returns a new instance, so callers can start them on different views independently.
 */
package galnofen.android.impl.ui.anim;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

public class Animation {
	
    public static android.view.animation.Animation inFromRightAnimation() {
    
    	// X moves from 1.0 to 0.0 parent widths, so the view starts one full parent width to the
    	// right, just off screen, and ends at its laid-out position; Y stays at 0.
    	android.view.animation.Animation inFromRight = new TranslateAnimation(
        		android.view.animation.Animation.RELATIVE_TO_PARENT,  1.0f,  android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f,
        		android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f,  android.view.animation.Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(400);
        // AccelerateInterpolator starts slowly and speeds up toward the end of the 400 ms.
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static android.view.animation.Animation outToLeftAnimation() {
    	// X goes from 0.0 to -1.0, so the view ends one parent width to the left, fully off
    	// screen.
    	android.view.animation.Animation outtoLeft = new TranslateAnimation(
        		android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f,  android.view.animation.Animation.RELATIVE_TO_PARENT,  -1.0f,
        		android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f,  android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f
        );
        outtoLeft.setDuration(400);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }
    public static android.view.animation.Animation inFromLeftAnimation() {
    	// This mirrors inFromRightAnimation: the view starts at -1.0 parent widths, off the left
    	// edge, and slides to 0.
    	android.view.animation.Animation inFromLeft = new TranslateAnimation(
        		android.view.animation.Animation.RELATIVE_TO_PARENT,  -1.0f,  android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f,
        		android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f,  android.view.animation.Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(400);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }
    public static android.view.animation.Animation outToRightAnimation() {
    	android.view.animation.Animation outtoRight = new TranslateAnimation(
        		android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f,  android.view.animation.Animation.RELATIVE_TO_PARENT,  1.0f,
        		android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f,  android.view.animation.Animation.RELATIVE_TO_PARENT,  0.0f
        );
        outtoRight.setDuration(400);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }
    
    
    public static android.view.animation.Animation fadeOut() {
    	    // Alpha goes from 1 (opaque) to 0 (transparent) over 1000 ms, with no start delay.
    	    android.view.animation.Animation fadeOut = new AlphaAnimation(1,0);
    	    fadeOut.setDuration(1000);
    	    fadeOut.setStartOffset(0);
    	    return fadeOut;
    }
    
    
}
