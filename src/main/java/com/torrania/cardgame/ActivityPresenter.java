/*
 * Base presenter that holds the SRActivity its sign-in actions operate on.
 */
package com.torrania.cardgame;

public abstract class ActivityPresenter implements SocialLogin{

	protected final SRActivity activity;

	public ActivityPresenter(final SRActivity activity) {
		super();
		this.activity = activity;
	}

}
