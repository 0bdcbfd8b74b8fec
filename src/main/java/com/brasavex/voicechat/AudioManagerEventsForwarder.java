/*
 * Passes each audio device change from the audio manager straight to a SessionController, which
 * only logs it; startSession creates a new forwarder on each call.
 */
package com.brasavex.voicechat;

import com.brasavex.voicechat.audio.AppRTCAudioManager;

import java.util.Set;

class AudioManagerEventsForwarder implements AppRTCAudioManager.AudioManagerEvents
{
    final SessionController m_sessionController;

    AudioManagerEventsForwarder(SessionController sessionController)
    {
        m_sessionController = sessionController;
    }

    @Override
    public void onAudioDeviceChanged(final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices)
    {
        m_sessionController.onAudioManagerDevicesChanged(device, availableDevices);
    }
}
