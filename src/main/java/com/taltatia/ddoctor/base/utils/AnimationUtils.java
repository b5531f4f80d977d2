/*
 * Builds view animations: list layout animations picked by ANIM_TYPE, an endless pulse for one
 * view, and a one-shot scale-up with an end callback.
 */
package com.taltatia.ddoctor.base.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 动画集合
 *
 */
public class AnimationUtils {
	/**
	 * Selects the child animation that getAnimation builds for setListAnim.
	 */
	public enum ANIM_TYPE {
		TYPE_FADE_IN, TYPE_SLIDE_IN, TYPE_EXPORT
	}

	/**
	 * The controller runs when the group next lays out its children, each child starting after the
	 * stagger set in getAnimation.
	 */
	public static void setListAnim(ViewGroup listview, ANIM_TYPE animType) {
		LayoutAnimationController animationController = getAnimation(animType);
		listview.setLayoutAnimation(animationController);
	}

	/**
	 * Pulses between 95% and 105% around the view centre, reversing every 1200 ms and repeating
	 * Integer.MAX_VALUE times.
	 */
	public static void setViewAnim(View view) {
		ScaleAnimation animation = new ScaleAnimation(0.95f, 1.05f, 0.95f,1.05f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1200);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Integer.MAX_VALUE);
		animation.setFillBefore(true);
		animation.setFillAfter(false);
		view.setAnimation(animation);
	}

	/**
	 * The controller delay is a fraction of the child animation's duration: fade-in gives 0.2 ×
	 * 800 = 160 ms between children, and the other two give 0.1 × 500 = 50 ms.
	 */
	private static LayoutAnimationController getAnimation(ANIM_TYPE animType) {
		Animation animation = null;
		LayoutAnimationController controller = null;
		switch (animType) {
		case TYPE_FADE_IN:
			animation = new AlphaAnimation(0.5f, 1.0f);
			animation.setDuration(800);
			animation.setFillBefore(true);
			animation.setFillAfter(true);
			controller = new LayoutAnimationController(animation);
			controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
			controller.setDelay(0.2f);
			break;

		case TYPE_SLIDE_IN:
			AnimationSet set = new AnimationSet(true);

			// Children start shifted right by 30% of their own width and slide to their place,
			// with no vertical movement.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.3f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(500);
			animation.setFillBefore(true);
			animation.setFillAfter(true);
			set.addAnimation(animation);
			controller = new LayoutAnimationController(set);
			controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
			controller.setDelay(0.1f);
			break;

		case TYPE_EXPORT:
			AnimationSet animationSet = new AnimationSet(true);
			// The set was built with true, so this overshoot interpolator is shared by both child
			// animations.
			animationSet.setInterpolator(new OvershootInterpolator());
			animation = new AlphaAnimation(0.8f, 1.0f);
			animation.setDuration(500);
			animation.setFillBefore(true);
			animation.setFillAfter(true);
			animationSet.addAnimation(animation);

			// Scales only horizontally from 80% to full width; height stays at 100%.
			animation = new ScaleAnimation(0.8f, 1.0f, 1.0f, 1.0f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(500);
			animation.setFillBefore(true);
			animation.setFillAfter(true);
			animationSet.addAnimation(animation);
			controller = new LayoutAnimationController(animationSet);
			controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
			controller.setDelay(0.1f);
			break;
		}

		return controller;
	}
	/**
	 * 点击缩放动画
	 * @param view
	 * @param duration
	 * @param endCallBack
	 */
	public static void clickBoom(final View view, int duration,
			final Runnable endCallBack) {
		// Grows the view from 60% to full size around its centre; endCallBack may be null and
		// otherwise runs when the animation ends.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setInterpolator(new AccelerateInterpolator());
		scaleAnimation.setDuration(duration);
		scaleAnimation.setFillBefore(true);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (endCallBack != null) {
					endCallBack.run();
				}
			}
		});
		view.startAnimation(scaleAnimation);
	}
}
