/*
 * Lets Unity start the camera-roll picker and hear how it ended. PickImageFromCameraRoll starts
 * CameraRollPickerActivity with the instruction and failure-toast texts as extras. Each Report
 * method sends one result code, SUCCESS or ABORT, to OnPickCompleted on the
 * CameraRollPluginReceiver game object.
 */
package com.draverex.iwyksigparty.camerarollplugin;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class UnityInterface
{
    private static final String CALLBACK_GAME_OBJECT = "CameraRollPluginReceiver";
    private static final String CALLBACK_METHOD = "OnPickCompleted";
    private static final String SUCCESS_RESULT_CODE = "SUCCESS";
    private static final String ABORT_RESULT_CODE = "ABORT";

    // Unity reads the picked image from CameraRollPickerActivity.image after SUCCESS.
    public static void PickImageFromCameraRoll(final Activity mainActivity, String zPickInstructions, String zFailedToastText)
    {
        Intent intent = new Intent(CameraRollPickerActivity.IDENTIFIER);
        intent.putExtra(CameraRollPickerActivity.EXTRA_PICK_INSTRUCTIONS, zPickInstructions);
        intent.putExtra(CameraRollPickerActivity.EXTRA_FAILED_TOAST_TEXT, zFailedToastText);
        // setClass makes the intent explicit, so it starts this app's picker even though the
        // intent also carries the IDENTIFIER action.
        intent.setClass(mainActivity, CameraRollPickerActivity.class);
        // The activity is started without asking for a result, so the outcome reaches Unity only
        // through the Report messages.
        mainActivity.startActivity(intent);
    }

    public static void ReportPickSuccessToUnity()
    {
        UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, SUCCESS_RESULT_CODE);
    }

    public static void ReportPickAbortToUnity()
    {
        UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, ABORT_RESULT_CODE);
    }
}
