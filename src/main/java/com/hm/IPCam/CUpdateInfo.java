/*
 * Holds one update offer, which setUpdateMessage posts as the message object for
 * STATE_UPDATE_DISPLAY.
 */
package com.hm.IPCam;

public class CUpdateInfo {
	
	CUpdateInfo(){
		
	}
	
	String m_License;
	String m_Name;
	String m_Ver;
	String m_ReleaseDate;
	String m_ReleaseNotes;
	String m_FileHash;
	String m_FileAddr;
	String m_FileName;
	String m_Message;
	int    m_nImportance;		//升级提示重要性
	int    m_nPackAgeType;  	//安装包类型
	boolean m_bForceUpdate;		//是否强制更新
}
