/*
 * Plays received audio on its own thread. Init sizes and creates a mono, 16-bit, 8 kHz streaming
 * AudioTrack. run pulls 160-sample frames from native GetAudioData and writes only those it
 * reports as filled. Stop clears the flag, the loop exits, and the track is stopped and released.
 * Init must be called before start; if the minimum buffer size is not positive, no track is made
 * and run returns at once.
 */
package com.hm.IPCam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class CAudioPlay extends Thread {
    /**
     * Volatile so that a Stop call from another thread is seen by the playback loop.
     */
    protected volatile boolean keep_running;
    protected AudioTrack out_trk;
    protected int out_buf_size;
    protected short[] out_bytes;
  
    static {
        System.loadLibrary("ipcamera");
    }
    
       
    public void Init()
    {
        Log.e("Audio", "Play Init!!!");
        keep_running = true; 
        out_buf_size = AudioTrack.getMinBufferSize(8000, 
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        
        Log.e("size", "Play min buf size:"+out_buf_size);
        
        if(out_buf_size > 0){
        out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, out_buf_size, AudioTrack.MODE_STREAM);
                  
        // 160 samples at 8000 Hz is a 20 ms frame.
        out_bytes = new short[160];
        }
    }
    
    public void run()
    {
        if (null != out_trk)
        {   
            out_trk.play();  
            boolean bFlag;
            while(keep_running)
            {
                try
                {
                    bFlag = GetAudioData(out_bytes, out_bytes.length);
                    if ( bFlag == true)
                    {
                    	// Play real audio if received.
                        out_trk.write(out_bytes, 0, out_bytes.length);
                    }
                    else
                    {
                        // When no frame is ready it only yields, so the loop keeps polling native
                        // code.
                        sleep (0);
                    }
                 }catch(Exception e){
                     e.printStackTrace();
                 }
             }
            out_trk.stop();
            out_trk.release();
            out_trk = null;
        }
    }
    
    public void Stop()
    {
        Log.e("Audio", "Stop play!");
        
        keep_running = false;
    }
    
    public native boolean GetAudioData(short [] outBuf, int size);
}
