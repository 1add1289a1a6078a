/*
 * Fetches a branding logo from a server at a given address. getImageDrawable first downloads and
 * SAX-parses an info document, in which XmlHandler stores the md5 attribute and the text of the
 * AndroidLogo element in shared fields. If that md5 matches the caller's, the logo cached as
 * logo.png in internal storage is used. Otherwise the image is downloaded, decoded and saved to
 * that file again. After the call, callers read the new md5 with getImageMd5 to pass it next time.
 */
package com.hm.IPCam;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HMVMS {

	/**
	 * Set when the AndroidLogo start tag is seen and cleared after the first text chunk, so only
	 * text directly after that tag is taken as the logo URL.
	 */
	private boolean mIsFoundLogo = false;
	private static final String LOGO_PIC_NAME = "logo.png";
	
	private String mLogo = "";
	private String mMD5 = "";
	
	
	
	public String getImageMd5(){
		return mMD5;
	}
	
	
	/**
	 * Returns null when the md5 differs and either no logo URL was parsed or the download fails;
	 * all errors are only printed.
	 */
	public Drawable getImageDrawable(Context context, String vmsIp, String currentMD5)
	{
		parseXML(vmsIp);
		Drawable drawable = null;
		if(mMD5.equals(currentMD5))
		{
			drawable = Drawable.createFromPath(context.getFilesDir().getAbsolutePath() + File.separator + LOGO_PIC_NAME);
			Log.e("VMS", "Get logo from local folder");
		}else{
			Log.e("VMS", "Get logo from VMS");
			currentMD5 = mMD5;
			
			InputStream ins = null; 
			
			try {
				if(!mLogo.equals(""))
				{
					mLogo = URLEncoder.encode(mLogo, "UTF-8");
					mLogo = mLogo.replace("%2F", "/");
					mLogo = mLogo.replace("%3A", ":");
					
					// The image is fetched here for decoding, and saveImage fetches it a second
					// time to write the file.
					ins = (InputStream) new URL(mLogo).getContent();  
					drawable = Drawable.createFromStream(ins, null);  
					saveImage(context);
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(ins != null)
					try {
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		
		return drawable;		
	}
	
	/**
	 * Parse and network errors are printed and swallowed, so mMD5 and mLogo keep their previous
	 * values when the document cannot be read.
	 */
	private void parseXML(String vmsIp)
	{
		try
		{   
			String url = "http://" + vmsIp + "/CUSoftwareInfo.aspx";
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    SAXParser parser = factory.newSAXParser();
		    XMLReader xr = parser.getXMLReader();
		    // do not resolve external entities in the downloaded document
		    try {
		    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (SAXException e) {
		    	e.printStackTrace();
		    }
		    XmlHandler xmlHandler = new XmlHandler();
		    xr.setContentHandler(xmlHandler);
		    InputStream in = null;
		    InputStreamReader is = null;
		    try{
			            in = new URL(url).openStream();
			            is = new InputStreamReader(in,"UTF-8");
			            InputSource source = new InputSource(is); 
			            xr.parse(source);
		            
		    } catch (SAXException e) {
            	e.printStackTrace();
            
            } catch(IOException ex){
                    ex.printStackTrace();
            } catch (Exception e) {
        		e.printStackTrace();
        	}finally{
		            try{		            	
		            	if(is != null)
		            		is.close();
		            	
			            	if(in != null)
			            		in.close();
            
                    }catch(IOException e){
                            e.printStackTrace();
                    }
            }
            
    }catch (Exception t) {             t.printStackTrace();  }	
	}
	
	
	
	public class XmlHandler extends DefaultHandler
	{
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException 
        {
        	// Uses the local name when the parser is namespace-aware and falls back to the
        	// qualified name otherwise.
        	String value = (localName.length() != 0) ? localName : qName;
        	
        	if(value.equals("AndroidLogo"))
        	{
        		mIsFoundLogo = true;
        		// A missing md5 attribute becomes an empty string, so the equals check in
        		// getImageDrawable never meets null.
        		mMD5 = attributes.getValue("md5");
        		if(mMD5 == null)
        			mMD5 = "";
        	}
        }

		@Override
		public void characters(char[] chars, int start, int length) throws SAXException{
            if(mIsFoundLogo){
            	// SAX may deliver element text in several chunks; only the first chunk is kept.
            	mLogo = new String(chars, start, length);
            	mIsFoundLogo = false;
            }
		}   

		@Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
        	super.endElement(uri, localName, qName);
        }

	}
	
	/**
	 * Copies the logo bytes in 1 KB blocks into logo.png in private internal storage, replacing
	 * any earlier file.
	 */
	private void saveImage(Context context)
	{
		InputStream ins = null;
		FileOutputStream fos = null;
		
		try {
			fos = context.openFileOutput(LOGO_PIC_NAME, Context.MODE_PRIVATE);
			ins = new URL(mLogo).openStream();
			byte[] buffer = new byte[1024];
			int read = 0;
			
			while( (read = ins.read(buffer)) != -1 )
			{
				fos.write(buffer, 0, read);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
        	e.printStackTrace();
        } finally{
			try {
				if(ins != null)
					ins.close();
				
				if(fos != null)	
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
