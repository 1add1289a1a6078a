/*
 * Captures microphone audio on its own thread. Init creates an 8 kHz, mono, 16-bit AudioRecord
 * with four times the minimum buffer. run reads up to 160 samples, or 20 ms, per pass and passes
 * each non-empty read to native AudioEncodeAndSend until Stop clears the flag. The recorder is
 * then stopped and released, and any exception is caught and logged.
 */
package com.hm.IPCam;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class CAudioRecord extends Thread {
	protected short[] in_bytes;
	protected AudioRecord in_rec;
	protected volatile boolean keep_running;
	protected int in_buf_size;
    long et;
	static {
		System.loadLibrary("ipcamera");
	}

	public void Init() {
		Log.e("Audio", "Record Init!!!");

		in_buf_size = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		Log.e("MinSize", "MinSize:" + in_buf_size);

		if (in_buf_size > 0) {
			in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, in_buf_size * 4);
			in_bytes = new short[160];
			// Set only when the recorder was created, so after a failed Init the loop is never
			// entered.
			keep_running = true;

		}

	}

	@Override
	public void run() {
		try {

			if (null != in_rec) {
				in_rec.startRecording();
			}
			while (keep_running) {

				int length = in_rec.read(in_bytes, 0, 160);
				if (length > 0) {
					AudioEncodeAndSend(in_bytes, length);
				 sleep(0);
				}

			}

			in_rec.stop();
			in_rec.release();
			in_rec = null;

		} catch (Exception e) {

			e.printStackTrace();
		}

		Log.e("Thread", "RecordThread  over!");
	}

	public void Stop() {
		Log.e("Audio", "Stop record! ");
		keep_running = false;
	}

	public native void SetAudioData(short[] inBuf, int size);

	public native void AudioEncodeAndSend(short[] inBuf, int size);

}
