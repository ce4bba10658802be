/*
 * Maps a login system value to the presenter that handles that sign-in and returns it through the
 * SocialLogin type. Only Facebook and Google are handled; any other value throws
 * IllegalArgumentException naming it, and a null value throws NullPointerException from the switch
 * itself.
 */
package com.torrania.cardgame.store;

import com.torrania.cardgame.ActivityPresenter;
import com.torrania.cardgame.FacebookPresenter;
import com.torrania.cardgame.SocialLogin;
import com.torrania.cardgame.GooglePlusPresenter;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.Interaction;

public final class LoginFactory {
	
	public static SocialLogin createLoginSystem(SRActivity activity, Interaction.LoginSystem loginSystem) {
		ActivityPresenter presenter;
		switch(loginSystem) {
		case Facebook:
			presenter = new FacebookPresenter(activity);
			break;
		case Google:
			presenter = new GooglePlusPresenter(activity);
			break;
		default:
			throw new IllegalArgumentException("Login System can not be " + loginSystem);
		}
		
		return presenter;
	}
}
