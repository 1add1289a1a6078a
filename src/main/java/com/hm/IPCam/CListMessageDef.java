/*
 * Holds one list entry's title, text, channel, online flag and type, where the type is one of the
 * three TYPE constants.
 */
package com.hm.IPCam;

public class CListMessageDef {
	public String m_title;
	public String m_text;
	public int m_type;
	public int m_channel;
	public int IsOnline;
	public final static int TYPE_GROUP = 0;
	public final static int TYPE_DVS = 1;
	public final static int TYPE_DEVICE = 2;
}
