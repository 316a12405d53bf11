/*
 * Connects the Unity side to SocialShareActivity. ShareImageWithCaption packs the image bytes and
 * texts into an intent and starts the activity from the given activity. The two Report methods
 * send a result code back to the same receiver object and method through
 * UnityPlayer.UnitySendMessage, differing only in the code string.
 */
package com.draverex.iwyksigparty.socialshareplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityInterface
{
	private static final String CALLBACK_GAME_OBJECT = "SocialSharePluginReceiver";
	private static final String CALLBACK_METHOD = "OnShareCompleted";
	private static final String ABORT_RESULT_CODE = "ABORT";
	private static final String UNKNOWN_RESULT_CODE = "UNKNOWN";

	public static void ShareImageWithCaption (final Activity mainActivity, byte[] zImageBytes, String zCaptionText,
            String zEmailSubjectText, String zChooserInstructions, String zFailedToastText)
	{
		Log.d ("SocialShareActivity", "Android - Share Image with Caption");
		Log.d ("SocialShareActivity", "Passed mainActivity, is it null? " + (mainActivity == null));

		// Prepare to launch the Share Activity.
		Intent intent = CreateSocialShareActivityIntent ( zImageBytes, zCaptionText,
                zEmailSubjectText, zChooserInstructions, zFailedToastText);
		// setClass makes the intent explicit, so SocialShareActivity starts directly whatever the
		// action string is. The extra keys must match those the activity reads.
		intent.setClass (mainActivity, SocialShareActivity.class);

		// Start the Share Activity.
		Log.d ("SocialShareActivity", "Starting SocialShare Activity");
		mainActivity.startActivity (intent);
	}

    private static Intent CreateSocialShareActivityIntent (byte[] zImageBytes,
        String zCaptionText, String zEmailSubjectText, String zChooserInstructions, String zFailedToastText)
    {
        Intent newIntent = new Intent (SocialShareActivity.IDENTIFIER);
        newIntent.putExtra (SocialShareActivity.EXTRA_IMAGE_BYTES, zImageBytes);
        newIntent.putExtra (SocialShareActivity.EXTRA_CAPTION_TEXT, zCaptionText);
        newIntent.putExtra (SocialShareActivity.EXTRA_EMAIL_SUBJECT_TEXT, zEmailSubjectText);
        newIntent.putExtra (SocialShareActivity.EXTRA_CHOOSER_INSTRUCTIONS, zChooserInstructions);
        newIntent.putExtra (SocialShareActivity.EXTRA_FAILED_TOAST_TEXT, zFailedToastText);
        return newIntent;
    }

	/**
	 * The activity sends UNKNOWN after opening the chooser, because the share outcome is never
	 * learned.
	 */
	public static void ReportCompletionToUnity ()
	{
		UnityPlayer.UnitySendMessage (CALLBACK_GAME_OBJECT, CALLBACK_METHOD, UNKNOWN_RESULT_CODE);
	}

	public static void ReportAbortToUnity ()
	{
		UnityPlayer.UnitySendMessage (CALLBACK_GAME_OBJECT, CALLBACK_METHOD, ABORT_RESULT_CODE);
	}


}
