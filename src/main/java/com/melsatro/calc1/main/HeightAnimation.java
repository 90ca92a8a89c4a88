/*
 * Animates a view's height linearly over 600 ms. At the end it switches to WRAP_CONTENT so the
 * view settles at its natural size.
 */
package com.melsatro.calc1.main;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
	
final float fromHeight; // Hauteur initiale
 final float toHeight; // Hauteur finale
 private View targetView;  // la vue à agrandir


    public HeightAnimation(View targetView, float fromHeight, float toHeight) {
        this.toHeight = toHeight;
        this.fromHeight = fromHeight;
        this.targetView = targetView;
        setDuration(600); //  Durée de l'animation
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	// Linear interpolation: from 0 to 200 at time 0.25 gives 50, which the int cast below
    	// truncates.
    	float height = ((interpolatedTime * (toHeight - fromHeight)) +  fromHeight);

    	if(interpolatedTime != 1) {
    		  targetView.getLayoutParams().height = (int) height;
    	  	} else {
    	  		  targetView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    	  		}
    	  	  // Changing the layout params alone does not resize the view; a new layout pass is
    	  	  // needed.
    	  	  targetView.requestLayout();
    	
    	 }

}
