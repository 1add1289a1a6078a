/*
 * Bridges the native ipcamera library and the Android UI: one shared instance turns callbacks into
 * android.os.Message objects for the handlers of the registered CActiveMessage or for
 * CPlayActivity.hander. It also plays incoming PCM audio and streams microphone PCM back to native
 * code, both at 8000 Hz mono 16-bit. SetActive must run before any UI method, because each of them
 * dereferences m_active. Recording runs on its own thread, which StartRecord launches and
 * StopRecord ends through the shared flag m_keep_running.
 */
package com.hm.IPCam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;

public class CMessageManager {

    /**
     * Receives every UI message below except those sent to CPlayActivity.hander; it stays null
     * until SetActive is called.
     */
    private static CActiveMessage m_active;
    private static CMessageManager m_instance;
	protected static AudioRecord m_in_rec;
	protected static byte[] m_in_bytes;
	private static AudioTrack audioTrack;
	protected static int m_in_buf_size;
	/**
	 * Written by the thread calling StopRecord and read by the recording thread, so it is volatile
	 * and the loop sees the change.
	 */
	protected static volatile boolean m_keep_running;
	

	/**
	 * Lazy singleton: the first call creates the instance and later calls return it; the private
	 * constructor makes this the only way to get one.
	 */
	public static CMessageManager GetInstance(){
		if (m_instance == null) {
			m_instance = new CMessageManager();
		}
		return m_instance;
	}
	
	static {
        // Loads the native library that implements GetBmp and SetAudio when the class is first
        // initialised, before any native method can run.
        System.loadLibrary("ipcamera");
	}
    public native char[] GetBmp();
	
    /**
     * Plays one chunk of 16-bit mono PCM at 8000 Hz. The first call creates and starts the
     * AudioTrack with the platform minimum buffer size; later calls reuse it in stream mode, so
     * chunk sizes may vary.
     */
    public void PlayAudio(byte[] audio) {
		Log.e("======_________audio:"+audio.length, "======_________audio:"+audio.length);
		if (audioTrack == null) {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
    	audioTrack.write( audio , 0 ,audio.length );  
    }
	

    public native void SetAudio(byte[] audio);
  
    /**
     * Opens the microphone and starts a thread that reads 160-byte frames and passes each to
     * SetAudio. 160 bytes are 80 samples of 2 bytes each, which is 10 ms of audio at 8000 Hz.
     * Every frame is read into the same m_in_bytes array, so each frame overwrites the previous
     * one in place.
     */
    public void StartRecord() {
		m_in_buf_size = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,m_in_buf_size);
		m_in_bytes = new byte[160];
		
		m_keep_running = true;
	    
		Log.e("~~~~", "=====StartRecord in!");
	    new Thread() {
	        public void run() {
	    		Log.e("~~~~", "=====StartRecord thread run!" );
	        	m_in_rec.startRecording();		
	            while(m_keep_running) { 
	        	    int read_ret = m_in_rec.read(m_in_bytes, 0, 160);
	        	    if( read_ret > 0){
	        	    	// Checks the flag again after the blocking read, so a frame read after
	        	    	// StopRecord cleared the flag is not sent.
	        	    	if( !m_keep_running ){
	        	    		break;
	        	    	}
	        	    	SetAudio(m_in_bytes);
	        	    	
            	   }
			  }
	        }
		  }.start();
	}
    
	/**
	 * Stops capture and clears the loop flag, then waits one second so the recording thread can
	 * leave its loop before the recorder is released. An interrupted sleep is only logged.
	 */
	public void StopRecord() throws InterruptedException{
		m_in_rec.stop();
		m_keep_running = false;
		try { 
			Thread.sleep(1000); 
		} catch(Exception e) { 
			Log.d( "sleep exceptions...\n" , ""); 
		}
		m_in_rec.release();
	}
	
	

	private CMessageManager(){
		
	}
	
    public void SetActive(CActiveMessage active){
        m_active = active;
    }
    
	public  void setUpdateMessage(CUpdateInfo uinfo) {
		Message msg=new Message();
		msg.what=StateDefine.STATE_UPDATE_DISPLAY;
		msg.obj = uinfo;
		m_active.update_handler.sendMessage(msg);
	}

	/**
	 * Sends the progress-dialog messages in this order: begin with the show-info flag, an optional
	 * title, the text for the string id with progress 0, then show.
	 */
	public void setProcessMessage(int id, boolean showInfo)
	{
		setProcessBegin(showInfo);
		if( showInfo )
			setProcessTitle();
		setProcessText(id, 0);
		setProcessShow();		
	}
	
	public  void setProcessShow(){
		Message msg=new Message();
		msg.what=MessageDefine.MSG_PROCESS_SHOW;
		m_active.myHandler.sendMessage(msg);
	}
	
	/**
	 * arg1 carries the flag as 1 or 0 because Message arguments are ints.
	 */
	public  void setProcessBegin(boolean isShowInfo){
		Message msg=new Message();
		msg.what= MessageDefine.MSG_PROCESS_BEGIN;
		if( isShowInfo )
			msg.arg1 = 1;
		else
			msg.arg1 = 0;
		m_active.myHandler.sendMessage(msg);
	}

	public  void setProcessEnd(){
		Message msg=new Message();
		msg.what= MessageDefine.MSG_PROCESS_END;
		m_active.myHandler.sendMessage(msg);
	}	
	
	/**
	 * The string id goes in arg2 and the progress value in arg1.
	 */
	public  void setProcessText( int strid, int progress){
		Message msg=new Message();
		msg.what= MessageDefine.MSG_PROCESS_SET_TEXT;
		msg.arg2 = strid;
		msg.arg1 = progress;
		m_active.myHandler.sendMessage(msg);
	}
	
	public  void setProcessTitle(){
		Message msg=new Message();
		msg.what=MessageDefine.MSG_PROCESS_SET_TITLE;
		m_active.myHandler.sendMessage(msg);
	}	
	
	public  void setProcessPos( int pos ){
		Message msg=new Message();
		msg.what=MessageDefine.MSG_PROCESS_SET_PROCESS;
		msg.arg1 = pos;
		m_active.myHandler.sendMessage(msg);
	}	
	
	public void setViewToLogin(){
		Message msg = new Message();
		msg.what = MessageDefine.MSG_ACTIVITY_TO;
		msg.arg1 = MessageDefine.UI_LOGIN;
		m_active.myHandler.sendMessage(msg);
	}

	/**
	 * Unlike setViewToLogin, this calls handleMessage directly, so the handler code runs at once
	 * on the calling thread and is not queued. setViewToChannal, setViewToPlay and showChannelNum
	 * work the same way.
	 */
	public void setViewToList(){
		Message msg = new Message();
		msg.what = MessageDefine.MSG_ACTIVITY_TO;
		msg.arg1 = MessageDefine.UI_LIST;
		m_active.myHandler.handleMessage(msg);
	}

	public void setViewToChannal(){
		Message msg = new Message();
		msg.what = MessageDefine.MSG_ACTIVITY_TO;
		msg.arg1 = MessageDefine.UI_CHANNAL;
		m_active.myHandler.handleMessage(msg);
	}

	public void setViewToPlay(){
		Message msg = new Message();
		msg.what = MessageDefine.MSG_ACTIVITY_TO;
		msg.arg1 = MessageDefine.UI_PLAY;
		m_active.myHandler.handleMessage(msg);
	}	
	
	public void clearList(){
		Message msg = new Message();
		msg.what = MessageDefine.MSG_LIST_CLEAR;
		m_active.list_hander.sendMessage(msg);
	}
	
	/**
	 * Builds a list entry and posts it to the list handler. The online state is set from status
	 * only for device entries: 1199 gives IsOnline 1 and 1200 gives 2. Other types leave IsOnline
	 * at the CListMessageDef default.
	 */
	public void addListItem( int type, String title, String text, int d, int status ){
		Message msg = new Message();
		CListMessageDef lmd = new CListMessageDef(); 
		if( type == CListMessageDef.TYPE_DEVICE ){
			if( status < 1200 )
				lmd.IsOnline = 1;
			else
				lmd.IsOnline = 2;
			
		}
		lmd.m_channel = d ;
		lmd.m_type = type;
		lmd.m_title = title;
		lmd.m_text = text;
		
		msg.what = MessageDefine.MSG_LIST_ADD;
		msg.obj = lmd;
		m_active.list_hander.sendMessage(msg);		
	}
	
	public void showList(){
		Message msg = new Message();
		msg.what = MessageDefine.MSG_LIST_SHOW;
		m_active.list_hander.sendMessage(msg);
	}

	/**
	 * Refreshes the play view directly on the calling thread, without sending a message.
	 */
	public void showBitmap(){
		m_active.pv.Flash();
	}	
	
	public void showChannelNum( int num )
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_CHANNEL_SHOW;
		msg.arg1 = num;
		m_active.myHandler.handleMessage(msg);
		
	}
	
	/**
	 * Maps the armour state to MSG_ARM_SUCCESS or MSG_UNARM_SUCCESS for the play screen; any other
	 * code sends nothing.
	 */
	public void ShowToastDialog(int code)
	{
		if (code == StateDefine.ARMOR_STATE_DEPLOYED) {
			Message msg=new Message();
			msg.what=MessageDefine.MSG_ARM_SUCCESS;
			CPlayActivity.hander.sendMessage(msg);
		}
		else if (code == StateDefine.ARMOR_STATE_DISARMED) {
			Message msg=new Message();
			msg.what=MessageDefine.MSG_UNARM_SUCCESS;
			CPlayActivity.hander.sendMessage(msg);
		}
		
	}
	
	/**
	 * Re-posts a known result flag to the play screen with the same what value. Only the in-video
	 * dialog carries data, channelNo in arg1; unlisted flags are dropped.
	 */
	public void DistributeMessage(int contentFlag,int channelNo)
	{
			switch (contentFlag) {
				case MessageDefine.MSG_SHOW_DIALOG_IN_VIDEO: 
				{
						Message msg=new Message();
						msg.what=MessageDefine.MSG_SHOW_DIALOG_IN_VIDEO;
						msg.arg1 = channelNo;
						CPlayActivity.hander.sendMessage(msg);
					break;
				}
				case MessageDefine.MSG_OPEN_TALK_SUCCESS:
				{
						Message msg=new Message();
						msg.what=MessageDefine.MSG_OPEN_TALK_SUCCESS;
						CPlayActivity.hander.sendMessage(msg);
					break;
				}
				case MessageDefine.MSG_OPEN_AUDIO_SUCCESS:
				{
						Message msg=new Message();
						msg.what=MessageDefine.MSG_OPEN_AUDIO_SUCCESS;
						CPlayActivity.hander.sendMessage(msg);
					break;
				}
				case MessageDefine.MSG_SD2HD_SUCCESS:
				{
						Message msg=new Message();
						msg.what=MessageDefine.MSG_SD2HD_SUCCESS;
						CPlayActivity.hander.sendMessage(msg);
					break;
				}
				case MessageDefine.MSG_HD2SD_SUCCESS:
				{
						Message msg=new Message();
						msg.what=MessageDefine.MSG_HD2SD_SUCCESS;
						CPlayActivity.hander.sendMessage(msg);
					break;
				}
				case MessageDefine.MSG_OPEN_TALK_FAIL:
				{
						Message msg=new Message();
						msg.what=MessageDefine.MSG_OPEN_TALK_FAIL;
						CPlayActivity.hander.sendMessage(msg);
					break;
				}
				default:
					break;
			}
	}
	
	
	/**
	 * Static, so native code can report a crash without an instance; it only forwards to
	 * CActiveMessage.
	 */
	public static void onNativeCrashed() {
		CActiveMessage.onNativeCrashed();
	}

	/**
	 * Stores the group and device counts on MyApp and copies pids into MyApp.m_devices_pid. The
	 * array is reallocated only when it is missing or shorter than pids. With an existing length
	 * of 5 and 3 new pids, slots 3 and 4 keep their old values. A null pids leaves the array
	 * untouched.
	 */
	public void setNum(int group_number, int device_number,int[] pids) {
		Log.d("JPush", "group count: " + group_number + "  device count: " + device_number);
		MyApp.device_number = device_number;
		MyApp.group_number = group_number;
		if(pids != null)
		{
			if(MyApp.m_devices_pid == null || MyApp.m_devices_pid.length < pids.length)
				MyApp.m_devices_pid = new int[pids.length];
			for(int i= 0; i< pids.length; i++)
			{
				MyApp.m_devices_pid[i] = pids[i];
			}
		}
	}

	/**
	 * Ends the whole process with status 0.
	 */
	public void exit() {
		System.exit(0);
	}
	
}
