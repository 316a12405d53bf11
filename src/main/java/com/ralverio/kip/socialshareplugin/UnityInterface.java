package com.ralverio.kip.socialshareplugin;

import static com.ralverio.kip.socialshareplugin.Helper.DebugLog;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

// represents the plugin to Unity
public class UnityInterface {

	// Results for Unity callback
	private static final String CALLBACK_GAME_OBJECT = "SocialSharePluginReceiver";
	/**
	 * Must match a GameObject and a method in the Unity scene, because UnitySendMessage delivers
	 * by name.
	 */
	private static final String CALLBACK_METHOD 	 = "OnShareCompleted";

	private static final String ABORT_RESULT_CODE 	= "ABORT";
	/**
	 * Only two result strings are ever sent: ABORT after a failure, and UNKNOWN once the chooser
	 * has been opened.
	 */
	private static final String UNKNOWN_RESULT_CODE = "UNKNOWN";

	// Unity interface function
	// This launches this plugin's SocialShareActivity and passes in a caption and image.
	// A Unity callback function will indicate the result.
	public static void ShareImageWithCaption(Activity mainActivity, byte[] zImageBytes, String zCaptionText, String zEmailSubjectText, String zChooserInstructions, String zFailedToastText)
	{
		DebugLog ("Android - Share Image with Caption");
		DebugLog ("Passed mainActivity, is it null? " + (mainActivity == null));

		Intent intent = CreateSocialShareActivityIntent(zImageBytes, zCaptionText, zEmailSubjectText, zChooserInstructions, zFailedToastText);
		// An explicit class makes the intent resolve to this plugin's activity regardless of the
		// action string.
		intent.setClass(mainActivity, SocialShareActivity.class);

		DebugLog ("Starting SocialShare Activity");
		// mainActivity must not be null, because setClass and startActivity use it directly.
		mainActivity.startActivity(intent);
	}


	// Use to enable / disable all debug logging from this plugin
	public static void SetLogEnabled(boolean zBool)
	{
		Helper.SetLogEnabled(zBool);
	}


	// Create a SocialShareActivity intent and fill the extras with our needed data
	private static Intent CreateSocialShareActivityIntent(byte[] zImageBytes, String zCaptionText, String zEmailSubjectText, String zChooserInstructions, String zFailedToastText)
	{
		Intent newIntent = new Intent(SocialShareActivity.IDENTIFIER);
		newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The whole image travels as an intent extra; Android limits the size of the transaction,
		// so a very large image can fail to launch the activity.
		newIntent.putExtra(SocialShareActivity.EXTRA_IMAGE_BYTES, 			zImageBytes);
		newIntent.putExtra(SocialShareActivity.EXTRA_CAPTION_TEXT, 			zCaptionText);
		newIntent.putExtra(SocialShareActivity.EXTRA_EMAIL_SUBJECT_TEXT, 	zEmailSubjectText);
		newIntent.putExtra(SocialShareActivity.EXTRA_CHOOSER_INSTRUCTIONS, 	zChooserInstructions);
		newIntent.putExtra(SocialShareActivity.EXTRA_FAILED_TOAST_TEXT, 	zFailedToastText);

		return newIntent;
	}


	// Report completion to unity but pass no useful information (as none is returned).
	// Users of the plugin should act as if no success information was returned under all circumstances as no information will come back from any app.
	public static void ReportCompletionToUnity()
	{
		UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, UNKNOWN_RESULT_CODE);
	}


	// Report abort under all other circumstances
	public static void ReportAbortToUnity()
	{
		// Called from HandleFailure, after the failure toast has been posted.
		UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, ABORT_RESULT_CODE);
	}

}
