/*
 * Unity player activity that builds extra Unity command-line arguments from files in the app's
 * external "config" directory and from bundled assets, including a forced graphics API picked by
 * device brand and model. On creation it starts crash reporting with a channel read from asset
 * files, and it counts started activities so isForeground can tell whether any activity of the app
 * is visible. Public helpers share text or images through the system chooser, and they save,
 * delete or look up images through MediaStore. shareImage and onActivityResult share
 * shareImageUri, keyed by the SHARE_IMAGE request code.
 */
package com.zenlelix.t3game;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;
import com.uqm.crashsight.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePlayerActivity extends UnityPlayerActivity
{
	/**
	 * Request code for the image share chooser; onActivityResult compares against it before
	 * clearing shareImageUri.
	 */
	private int SHARE_IMAGE = 9988;
	/**
	 * Image most recently handed to the share chooser, kept until that chooser's result arrives.
	 */
	private Uri shareImageUri;
	/**
	 * Started-minus-stopped count over every activity of the application, changed by the lifecycle
	 * callbacks registered in onCreate.
	 */
	private int mActivityCount = 0;
    /**
     * Returns the "api" of the first rule in a JSON array whose brand and model both match this
     * device, or "" when none matches. A missing key or bad JSON also gives "". Devices without
     * any 64-bit ABI get "ES" without the JSON being read.
     */
    private String getCMDFromJson( String content)
	{
		try
		{
			String api = "";
			if (Build.SUPPORTED_64_BIT_ABIS.length == 0) {
				api = "ES";
			} else {
                JSONArray jsonArray = new JSONArray(content);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String jsonBrand = jsonObject.getString("brand");
                    // A brand of "*" matches any device; otherwise spaces and case are ignored, so
                    // "Google Pixel" equals Build.BRAND "googlepixel".
                    if (jsonBrand.equals("*") ||
                            jsonBrand.replace(" ", "").equalsIgnoreCase(Build.BRAND.replace(" ", ""))) {

                        boolean isRegExpr = jsonObject.getBoolean("isRegexModel");
                        JSONArray modelList = jsonObject.getJSONArray("model");
                        // Regex models must match the whole Build.MODEL (matches(), not find());
                        // the non-regex branch instead accepts "*" or a space- and
                        // case-insensitive equality.
                        if (isRegExpr) {
                            for (int j = 0; j < modelList.length(); j++) {
                                String model = modelList.getString(j);
                                Pattern pattern = Pattern.compile(model);
                                Matcher isMatcher = pattern.matcher(Build.MODEL);
                                if (isMatcher.matches()) {
                                    return jsonObject.getString("api");
                                }
                            }
                        }
                        else {
                            for (int j = 0; j < modelList.length(); j++) {
                                String model = modelList.getString(j);
                                if (model.equals("*") ||
                                        model.replace(" ", "")
                                                .equalsIgnoreCase(Build.MODEL.replace(" ", ""))) {
                                    return jsonObject.getString("api");
                                }
                            }
                        }
                    }
                }
            }
            return api;
		}
		catch (JSONException e)
		{
			Log.w("CMD", "can't parse JSON");
		}
		return "";
	}

	/**
	 * Appends text from config/commandLine.txt plus a graphics API flag to Unity's command line.
	 * The API comes from the device list, then a "vulkan" flag file overrides it, then a "gles"
	 * flag file overrides both, because it is checked last.
	 */
	@Override
	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		String cmd = "";
		String api = "";
		try
		{
			BufferedReader buffreader = null;
			StringBuilder builder = new StringBuilder();
			String line;
			// Lines are joined with no separator, so a file holding "-a" and "-b" on two lines
			// yields "-a-b".
			File cmdFile = new File(getExternalFilesDir("config"), "commandLine.txt");
			if (cmdFile.isFile() && cmdFile.exists())
			{
			   InputStream in = new FileInputStream(cmdFile.getPath());
			   buffreader = new BufferedReader( new InputStreamReader(in));
			   while ((line = buffreader.readLine()) != null)
			   {
					builder.append(line);
				}
				buffreader.close();
				in.close();
				cmd = builder.toString();
			} else {
				Log.w("CMD", "no cmd file");
			}
		}
		catch (IOException e)
		{
			Log.w("CMD", "no cmd file");
		}

		try
		{
			BufferedReader buffreader = null;
			StringBuilder builder = new StringBuilder();
			String line;
			File deviceFile = new File(getExternalFilesDir("config"), "deviceList.json");
			if (deviceFile.isFile() && deviceFile.exists())
			{
				InputStream in = new FileInputStream(deviceFile.getPath());
				buffreader = new BufferedReader( new InputStreamReader(in));
				while( ( line = buffreader.readLine()) != null)
				{
					builder.append(line);
				}
				buffreader.close();
				in.close();
			} else {
				AssetManager assetManager = getApplicationContext().getAssets();
				buffreader = new BufferedReader( new InputStreamReader( assetManager.open("config/deviceList.json")));
				while( ( line = buffreader.readLine()) != null)
				{
					builder.append(line);
				}
				buffreader.close();
			}
			api = getCMDFromJson(builder.toString());
			File vkFlagFile = new File(getExternalFilesDir("config"), "vulkan");
			if (vkFlagFile.isFile() && vkFlagFile.exists())
			{
				api = "VK";
			}
			File glesFlagFile = new File(getExternalFilesDir("config"), "gles");
			if (glesFlagFile.isFile() && glesFlagFile.exists())
			{
				api = "ES";
			}
		}
		catch (IOException e)
		{
			// An IOException here, such as a missing asset, also skips the flag-file checks, so
			// api stays "" unless it was already set.
			Log.w("CMD", "no device file");
		}

    	// Example: an empty command file and api "VK" give cmd " -force-vulkan", and the result is
    	// cmdLine followed by a space and that text.
    	if (api.equals("ES"))
    	{
    	    cmd += " -force-gles32";
    	} else if (api.equals("VK"))
    	{
    	    cmd += " -force-vulkan";
    	}

		// With no command text and no API, Unity's arguments are passed back unchanged.
		if (cmd.isEmpty())
		{
			return cmdLine;
		}
		Log.w("CMD", "append " + cmd);
		return cmdLine + " " + cmd;
	}

	/**
	 * Crash reporting is configured after the Unity activity is created, using the channel from
	 * GetAppChannel. The lifecycle callbacks only use started and stopped events, to keep
	 * mActivityCount.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CrashReport.setServerUrl("https://android.crashsight.wetest.net/rqd/pb/async");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_CRASHSIGHT_APP_ID",false);
        CrashReport.setAppChannel(getApplicationContext(), GetAppChannel());
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
        
		  public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		  {
		    
		  }
		
		  public void onActivityDestroyed(Activity activity)
		  {
		    
		  }
		
		  public void onActivityPaused(Activity activity)
		  {
		   
		  }
		
		  public void onActivityResumed(Activity activity)
		  {
		    
		  }
		
		  public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		  {
		    
		  }
		
		  public void onActivityStarted(Activity activity)
		  {
		    // The callback is registered in onCreate, before this activity's own onStart, so this
		    // activity is counted too.
		    mActivityCount++;
		  }
		
		  public void onActivityStopped(Activity activity)
		  {
		    mActivityCount--;
		  }
		});
	}

	/**
	 * Falls back to "GoogleChannel" when neither channel asset yields a value.
	 */
	public String GetAppChannel()
	{
		String v = getChannelFromJson();
		if(v.isEmpty())
		{
			v = "GoogleChannel";
		}
		return v;
	}

	public boolean isForeground() {
		return mActivityCount > 0;
	}

	/**
	 * Reads "channel" from the channel.json asset, then from the adConfig asset. adConfig is read
	 * second, so its value wins when both have one. A missing or unparsable asset is logged and
	 * leaves the earlier value in place.
	 */
	public String getChannelFromJson() {
		BufferedReader buffreader = null;
		StringBuilder builder = new StringBuilder();
		String channel = "";
		String line;
		AssetManager assetManager = getApplicationContext().getAssets();
		try {
			buffreader = new BufferedReader(new InputStreamReader(assetManager.open("channel.json")));
			while( ( line = buffreader.readLine()) != null)
			{
				builder.append(line);
			}
			buffreader.close();
			try {
				JSONObject obj = new JSONObject(builder.toString());
				channel = obj.getString("channel");
			} catch (JSONException e) {
				Log.w("channel", "can't parse channel file");
			}
		}catch (IOException e)
		{
			Log.w("channel", "no channel file");
		}

		try {
			// Clears the builder so adConfig's text isn't appended to channel.json's.
			builder.setLength(0);
			buffreader = new BufferedReader(new InputStreamReader(assetManager.open("adConfig")));
			while( ( line = buffreader.readLine()) != null)
			{
				builder.append(line);
			}
			buffreader.close();
			try {
				JSONObject obj = new JSONObject(builder.toString());
				channel = obj.getString("channel");
			} catch (JSONException e) {
				Log.w("channel", "can't parse adConfig file");
			}
		} catch (IOException e)
		{
			Log.w("channel", "no adConfig file");
		}
		
		return channel;
    }

	/**
	 * Opens the system chooser for plain text with no chooser title.
	 */
	public void shareContent(String greeting)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, greeting);
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, null));
	}

	/**
	 * super runs first so Unity's handling still happens. Only the stored URI is dropped; the
	 * MediaStore entry made by shareImage is not touched here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.w("shareImage", "onActivityResult.beforeSuper");
		super.onActivityResult(requestCode, resultCode, data);
		Log.w("shareImage", "onActivityResult.afterSuper");
		if(requestCode == SHARE_IMAGE && shareImageUri != null)
		{
			Log.w("shareImage", "onActivityResult.beforeDelete");
			Log.w("shareImage", "onActivityResult.afterDelete");
			shareImageUri = null;
		}
	}

	/**
	 * Saves the bytes to MediaStore with greeting as title and name and an empty description, then
	 * shares the new URI. The MIME type comes from suffix, so "png" gives "image/png". Nothing is
	 * shared if saving fails.
	 */
	public void shareImage(byte[] bytes, String suffix, String greeting)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		String uri = saveImage(bytes, suffix, greeting, "");
		if (uri == null) {
			return;
		}
		Uri parsedUri =	Uri.parse(uri);
		shareIntent.putExtra(Intent.EXTRA_STREAM, parsedUri);
		shareIntent.setType(String.format("image/%s", suffix));
		Intent chooserIntent = Intent.createChooser(shareIntent, greeting);
		shareImageUri = parsedUri;
		startActivityForResult(chooserIntent,SHARE_IMAGE);
	}

	/**
	 * Inserts a MediaStore image row first, then writes the bytes into that row's stream. Returns
	 * the row's URI string, or null when bytes is null or any step throws; in both cases the
	 * inserted row is deleted.
	 */
	public String saveImage(byte[] bytes, String suffix, String greeting, String description) {
		String uri = null;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, greeting);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, greeting);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, String.format("image/%s", suffix));
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		ContentResolver resolver = getContentResolver();
		Uri insert = null;
		try {
			insert = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if(bytes != null)
			{
				// The finally closes the stream even if write or flush throws; the outer catch
				// then removes the row.
				OutputStream outputStream = resolver.openOutputStream(insert);
				try {
					outputStream.write(bytes);
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			}
			else {
				resolver.delete(insert, null, null);
				insert = null;
			}
			uri = insert != null ? insert.toString() : null;
		} catch (Exception e) {
			if (insert != null) {
				resolver.delete(insert, null, null);
				insert = null;
			}
		}
		return uri;
	}

	/**
	 * Delete errors are swallowed, so removing a missing or inaccessible item is silent.
	 */
	public void deleteContent( String uriString)
	{
		Uri uri = Uri.parse(uriString);
		if (uri == null) {
			return;
		}
		ContentResolver resolver = getContentResolver();
		try {
			resolver.delete(uri, null, null);
		} catch (Exception e) {}
	}

	/**
	 * True only when the query returns at least one row. A null cursor makes getCount throw, which
	 * the catch turns into false.
	 */
	public  boolean isContentExists( String uriString)
	{
		Cursor cursor = null;
		ContentResolver resolver = getContentResolver();
		Uri uri = Uri.parse(uriString);
		if (uri == null) {
			return false;
		}
		try {
			cursor = resolver.query(uri, new String[] {
					MediaStore.MediaColumns.DOCUMENT_ID
			}, null, null, null);
			return cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(cursor);
		}
	}

	/**
	 * Exceptions from close are ignored unless unchecked, which are rethrown; null is skipped.
	 */
	private void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException rethrown) {
				throw rethrown;
			} catch (Exception ignored) {
			}
		}
	}
}
