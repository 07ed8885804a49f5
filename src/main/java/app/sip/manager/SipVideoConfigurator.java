/*
 * Media engine configurator that listens to the SIP client and acts only in onStarted; its other
 * callbacks do nothing. On start it enables audio only on Wi-Fi and reads resolution, frame rate
 * and an optional bitrate from settings. It passes these to the video listener, picks the camera
 * from the front-camera setting, and makes video visible only on Wi-Fi. Settings that fail to
 * parse are logged and fall back to 0.
 */
package app.sip.manager;

import app.media.MediaDeviceListeners;
import app.media.MediaEngine;
import common.util.log.Logger;
import app.util.StringBuilders;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Configures the media engine when the sip stack starts
 */
public abstract class SipVideoConfigurator implements SipComponent, SipClient.SipClientListener
{
    public MediaEngine videoEngine;
    
    public SipVideoConfigurator()
    {
        // The engine is created once per instance, so each onStarted reconfigures the same
        // listeners; the casts in onStarted depend on it being MediaDeviceListeners.
        videoEngine = new MediaDeviceListeners(VippieApplication.appContext);
    }
    
    @Override
    public void onCreated(SipClient manager)
    {
    }
    
    @Override
    public void onStarted(SipClient manager)
    {
        // initialize media engine
        boolean isConnectedViaWifi = VippieApplication.isWifiConnected();
        
        ((MediaDeviceListeners) videoEngine).getAudioListener().setEnabled(isConnectedViaWifi);
        
        SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
        
        // Only mode 2 counts as front camera; any other value passes false to setActive.
        boolean isFrontCamera = settings.getFrontCameraMode() == 2;
        
        // configure video
        String resolutionSetting = settings.store.settings.get("settings_key_video_resolution").value;
        int resWidth = 0;
        int resHeight = 0;
        
        // Splits on runs of spaces and x, so 640x480 and 640 x 480 both give 640 and 480; any
        // other shape, such as a single number, leaves the format at 0 by 0.
        String[] chunks = resolutionSetting.split("[ x]+");
        
        if (chunks.length == 2)
        {
            try
            {
                resWidth = Integer.parseInt(chunks[0]);
                resHeight = Integer.parseInt(chunks[1]);
            }
            catch (NumberFormatException e)
            {
                String errorMessage = StringBuilders.concat("Wrong video resolution setting: ", resolutionSetting);
                Logger.ErrorLogger.error(errorMessage);
                // Both values are reset so a parsed width is never paired with a failed height,
                // e.g. 640xabc gives 0 by 0 rather than 640 by 0.
                resWidth = 0;
                resHeight = 0;
            }
        }
        
        String frameRateSetting = settings.store.settings.get("settings_key_video_frame_rate").value;
        // Stays 0 when the frame-rate setting is not an integer.
        int frameRate = 0;
        
        try
        {
            frameRate = Integer.parseInt(frameRateSetting);
        }
        catch (NumberFormatException e)
        {
            String errorMessage = StringBuilders.concat("Wrong camera fps setting: ", frameRateSetting);
            Logger.ErrorLogger.error(errorMessage);
        }
        
        int bitRate = 0;
        
        boolean setBitRate = settings.store.settings.get("settings_key_video_bitrate_enabled").getBooleanValue();
        // With the bitrate setting disabled, 0 is passed as the bitrate.
        if (setBitRate)
        {
            String bitRateSetting = settings.store.settings.get("settings_key_video_bitrate").value;
            try
            {
                bitRate = Integer.parseInt(bitRateSetting);
            }
            catch (NumberFormatException e)
            {
                String errorMessage = StringBuilders.concat("Wrong video bitrate setting: ", bitRateSetting);
                Logger.ErrorLogger.error(errorMessage);
            }
        }
        
        ((MediaDeviceListeners) videoEngine).getVideoListener().setFormat(resWidth,
            resHeight, frameRate, bitRate);
        
        ((MediaDeviceListeners) videoEngine).getVideoListener()
            .setActive(isFrontCamera);
        ((MediaDeviceListeners) videoEngine).getVideoListener().setEnabled(true);
        ((MediaDeviceListeners) videoEngine).getVideoListener()
            .setVisible(isConnectedViaWifi);
    }
    
    /**
     * Restart, stop and registration results need no media change here.
     */
    @Override
    public void onRestart(SipClient manager)
    {
    }
    
    @Override
    public void onStopped(SipClient manager)
    {
    }
    
    @Override
    public void onRegistrationResult(SipClient manager, int status, int lastStatus, String reason)
    {
    }
    
}
