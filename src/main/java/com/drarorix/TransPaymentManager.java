/*
 * Connects the app over AIDL to a remote pay service in the payment package and keeps that package
 * updated. The constructor binds the service and starts two Timers. One rebinds whenever
 * mConnection has cleared mPayService and the package is installed. The other sends the installed
 * version code to the update server and stores any url and md5sum it returns. doUpdatePayment
 * downloads a build into the app's files directory on an AsyncTask, checks its MD5 and reports
 * progress and status through TransMessageSender; installPackage opens the system installer on the
 * result. recharge and queryBalance forward to the service once it is bound and return "" until
 * then.
 */
package com.drarorix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.drarorix.aidl.IPayService;
import com.drarorix.launcher.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TransPaymentManager {
    /**
     * CheckUpdate.hasUpdate parses the body only for a 200 response; any other code counts as no
     * update.
     */
    public final static int       RESPONSE_STATUS_OK      = 200;
    /**
     * Keys of the update server's JSON reply: a boolean update flag, the download url and the
     * expected md5sum.
     */
    public final static String    JSON_KEY_UPDATE         = "update";
    public final static String    JSON_KEY_URL            = "url";
    public final static String    JSON_KEY_MD5SUM         = "md5sum";
    
    private Context               mContext                = null;
    private IPayService           mPayService             = null;
    private Timer                 mPayServiceTimer        = null;
    private Timer                 mCheckUpdateTimer       = null;
    /**
     * Written by CheckUpdate on the update Timer's thread and read through the getters. hasUpdate
     * only ever stores true along with a url and md5sum, so a later reply with no update leaves
     * the last stored values in place.
     */
    private boolean               mPaymentHasUpdate       = false;
    private String                mPaymentUpdateUrl       = "";
    private String                mPaymentMd5sum          = "";
    
    /**
     * mConnection is a field initializer, so it is already set when bindService runs here, even
     * though it is declared further down. Both heartbeat intervals are string resources parsed as
     * decimal milliseconds; a non-numeric value makes the constructor throw NumberFormatException.
     * The service check first runs one interval after start, while the update check runs at once
     * with delay 0.
     */
    public TransPaymentManager( Context context ) {
        mContext = context;
        
        // bind payment bus service for ipc communication
        mContext.bindService( new Intent( "com.drarorix.service.PayService" ).setPackage( "com.drarorix.payment" ), mConnection, Context.BIND_AUTO_CREATE );
        
        // start a timer whose task is to check if payment bus service is connected
        mPayServiceTimer = new Timer();
        int intervalTime = Integer.parseInt( mContext.getString( R.string.payservice_heartbeat_interval ) );
        mPayServiceTimer.schedule( new PayServiceTimerTask(), intervalTime, intervalTime );
        
        // start a timer whose task is to check if payment has update
        mCheckUpdateTimer = new Timer();
        intervalTime = Integer.parseInt( mContext.getString( R.string.update_heartbeat_interval ) );
        mCheckUpdateTimer.schedule( new CheckPaymentUpdateTimerTask(), 0, intervalTime );
    }
    
    // interface for external invoking
    public String recharge( String appKey, String serial ) {
        String serialNumber = "";
        // Binding is asynchronous. While the service isn't connected, this call only requests a
        // bind and returns "". A later call succeeds once onServiceConnected has set mPayService.
        // A RemoteException is logged and also yields "".
        if ( mPayService == null ) {
            mContext.bindService( new Intent( "com.drarorix.service.PayService" ).setPackage( "com.drarorix.payment" ), mConnection, Context.BIND_AUTO_CREATE );
        }
        else if ( null != mPayService ) {
            try {
                serialNumber = mPayService.recharge( appKey, serial );
            } catch ( RemoteException e ) {
                e.printStackTrace();
            }
        }
        return serialNumber;
    }
    
    public String queryBalance( String key ) {
        String balance = "";
        // Same pattern as recharge: returns "" while unbound or when the remote call fails.
        if ( mPayService == null ) {
            mContext.bindService( new Intent( "com.drarorix.service.PayService" ).setPackage( "com.drarorix.payment" ), mConnection, Context.BIND_AUTO_CREATE );
        }
        else if ( null != mPayService ) {
            try {
                balance = mPayService.queryBalance( key );
            } catch ( RemoteException e ) {
                e.printStackTrace();
            }
        }
        return balance;
    }
    
    public void doUpdatePayment( String updateUrl, String md5sum ) {
        // execute runs downloadUpdate on a background thread and returns at once; the outcome
        // arrives only as TransMessageSender messages.
        new UpdatePaymentThread( updateUrl, md5sum ).execute();
    }
    
    /**
     * Creates the file if it is missing. FileWriter without append then truncates it, so the file
     * ends up holding exactly md5Value; downloadUpdate uses this for the ".md5" file next to a
     * download.
     */
    public void createMd5File( String fileName, String md5Value ) {
        File updateFile = new File( fileName );
        if( !updateFile.exists() ) {
            try {
                updateFile.createNewFile();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        
        try {
            BufferedWriter output = new BufferedWriter(new FileWriter(updateFile));
            output.write(md5Value);
            output.close();
        } catch (IOException e) {
            e.printStackTrace(); 
        }
    }
    
    /**
     * Streams the file through MD5 in 1024-byte chunks and returns 32 lowercase hex characters.
     * Returns null when the path isn't a regular file or the read fails.
     */
    public String myGetMd5String( String fileName ) {
        String md5Str = null;
        
        // calculate md5 value
        File updateFile = new File( fileName );
        if( updateFile.isFile() ) {
            MessageDigest digest = null;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance( "MD5" );
                in = new FileInputStream( updateFile );
                
                while (( len = in.read( buffer, 0, 1024 )) != -1 ) {
                    digest.update( buffer, 0, len );
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            md5Str = byte2hex( digest.digest() ).toLowerCase();
        }
        return md5Str;
    }
    
    /**
     * Turns each byte into two hex digits, high nibble first. The >> shift sign-extends negative
     * bytes, so the & 0x0F mask is what keeps the index in 0..15. For example, byte 0xAB is -85:
     * -85 >> 4 is -6 and -6 & 0x0F is 10, giving 'a'; -85 & 0x0F is 11, giving 'b'.
     */
    public String byte2hex( byte[] byteArray ) {
        String hexStr =""; 
        for (int n = 0; n < byteArray.length; n++) { 
            hexStr += "0123456789abcdef".charAt( byteArray[n] >> 4 & 0x0F );
            hexStr += "0123456789abcdef".charAt( byteArray[n] & 0x0F );
        } 
        return hexStr;
    }
    
    public boolean deleteFile( String fileName ) {
        File updateFile = new File( fileName );
        // False if the file didn't exist or couldn't be removed.
        return updateFile.delete();
    }
    
    /**
     * Reaches android.os.FileUtils.setPermissions through reflection, since that class is hidden
     * from the public SDK. Returns that method's result, or -1 when the class or method can't be
     * found or the call throws.
     */
    public int myChmod( String file_abs_path, int permission ) {
        final String utilityClassName = "android.os.FileUtils";
        int ret = -1;
        
        try {
            Class<?> utilClass = Class.forName( utilityClassName );
            final Method method = utilClass.getMethod( "setPermissions", new Class[] {
                    String.class, int.class, int.class, int.class
            } );
            ret = (Integer) method.invoke( null, file_abs_path, permission, -1, -1 );
        }catch ( Exception e ) {
            e.printStackTrace();
        }
    
        return ret;
    }
    
    /**
     * True only for MEDIA_MOUNTED; a read-only mount or any other state gives false.
     */
    public boolean sdcardExist() {
        boolean isExternalStorageWriteableRet = false;
        boolean isExternalStorageAvailableRet = false;
        
        String state = Environment.getExternalStorageState();
    
        if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
            // We can read and write the media
            isExternalStorageAvailableRet = true;
            isExternalStorageWriteableRet = true;
        } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) ) {
            // We can only read the media
            isExternalStorageAvailableRet = true;
            isExternalStorageWriteableRet = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            isExternalStorageAvailableRet = false;
            isExternalStorageWriteableRet = false;
        }
        
        boolean bExternalExist = false;
        if( isExternalStorageAvailableRet && isExternalStorageWriteableRet ){
            bExternalExist = true;
        }
       
        return bExternalExist;
    }
    
    // internal implement
    private ServiceConnection mConnection = new ServiceConnection() {
        // Delivered on the main thread after a bind requested by the constructor, a heartbeat,
        // recharge or queryBalance completes. Those callers only rebind while mPayService is null.
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            mPayService = IPayService.Stub.asInterface( service );
        }
        
        public void onServiceDisconnected( ComponentName className ) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mPayService = null;
        }
    };
    
    /**
     * Runs on mPayServiceTimer's own thread. It requests a bind only while disconnected and only
     * if the payment package is installed, so a missing package is checked again on every tick
     * until it appears.
     */
    public class PayServiceTimerTask extends TimerTask {
        // check if payment bus service is connected periodically
        @Override
        public void run() {
            Log.v( "trans_payment_log", "heartbeat: check if service is connected!" );
            if ( mPayService == null && packageInstalled( "com.drarorix.payment" ) ) {
                mContext.bindService( new Intent( "com.drarorix.service.PayService" ).setPackage( "com.drarorix.payment" ), mConnection, Context.BIND_AUTO_CREATE );
            }
        }
    }
    
    public class CheckPaymentUpdateTimerTask extends TimerTask {
        // check if payment has update periodically
        @Override
        public void run() {
            Log.v( "trans_payment_log", "heartbeat: check if payment has update!" );
            // Stays 0 when the payment package is missing or its info can't be read, so the update
            // request then carries version=0. The boolean from hasUpdate is discarded; its result
            // survives only through the fields it sets.
            int versionCode = 0;
            if ( packageInstalled( "com.drarorix.payment" ) ) {
                PackageInfo packageInfo;
                try {
                    packageInfo = mContext.getPackageManager().getPackageInfo( "com.drarorix.payment", 0 );
                    versionCode = packageInfo.versionCode;
                } catch ( PackageManager.NameNotFoundException e ) {
                    e.printStackTrace();
                }
            }
            
            hasUpdate( versionCode );
        }
    }

    /**
     * Performs the HTTP request on the calling thread. On Android's main thread the connect throws
     * NetworkOnMainThreadException, which hasUpdate catches and logs before returning false, so
     * the timer tasks call it from their own thread.
     */
    public boolean hasUpdate( int versionCode ) {
        CheckUpdate checkUpdate = new CheckUpdate( versionCode );
        return checkUpdate.hasUpdate();
    }
    
    public void setPaymentHasUpdate( boolean bHasUpdate ) {
        mPaymentHasUpdate = bHasUpdate;
    }
    
    public boolean paymentHasUpdate() {
        return mPaymentHasUpdate;
    }
    
    public void setPaymentUrl( String url ) {
        mPaymentUpdateUrl = url;
    }
    
    public String getPaymentUrl() {
        return mPaymentUpdateUrl;
    }
    
    public void setPaymentMd5( String md5sum ) {
        mPaymentMd5sum = md5sum;
    }
    
    public String getPaymentMd5() {
        return mPaymentMd5sum;
    }
    
    public boolean packageInstalled( String pkgName ) {
        boolean bRet = false;
        // Linear, case-insensitive scan of every installed package; an empty list gives false.
        List<PackageInfo> installedPkg = mContext.getPackageManager().getInstalledPackages( 0 );
        for ( PackageInfo packageInfo : installedPkg ) {
            if ( pkgName.equalsIgnoreCase( packageInfo.packageName ) ) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }
    
    /**
     * Opens the system installer with the APK MIME type. FLAG_ACTIVITY_NEW_TASK is required
     * because mContext may not be an Activity.
     */
    public void installPackage( String fullApkName ) {
        Intent intent = new Intent();
        intent.setDataAndType( Uri.fromFile( new File( fullApkName ) ), "application/vnd.android.package-archive" );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.setAction( Intent.ACTION_VIEW );
        mContext.startActivity( intent );
    }
    
    public void singleUpdateCheck() {
        // One immediate check on the same Timer. It runs on that Timer's single thread after any
        // check already in progress, never at the same time.
        mCheckUpdateTimer.schedule( new CheckPaymentUpdateTimerTask(), 0 );
    }
    
    /**
     * Raw AsyncTask whose only work is downloadUpdate; the url and the expected md5 are fixed at
     * construction.
     */
    public class UpdatePaymentThread extends AsyncTask {
        private String mUpdateUrl = "";
        private String mMd5String = "";
        
        public UpdatePaymentThread( String updateUrl, String md5 ) {
            mUpdateUrl = updateUrl;
            mMd5String = md5;
        }
        
        @Override
        protected Object doInBackground( Object... params ) {
            downloadUpdate();
            return null;
        }
        
        public void downloadUpdate() {
            String fullFileName = "";
            InputStream is = null;
            FileOutputStream FOS = null;
            try
            {
                // The file name is whatever follows the last "/", so ".../pkg/pay.apk" is saved as
                // pay.apk under getFilesDir(). A URL with no "/" gives index -1 and uses the whole
                // string.
                int index = mUpdateUrl.lastIndexOf( "/" );
                String fileName = mUpdateUrl.substring( index + 1 );
                
                String updateFolder = mContext.getFilesDir().getAbsolutePath();
                // 0755 and 0644 are Java octal literals for the Unix modes rwxr-xr-x and
                // rw-r--r--, so the folder and the downloaded file are readable by other
                // processes.
                myChmod( updateFolder, 0755 );
                fullFileName = updateFolder + "/" + fileName;
                URL Url = new URL( mUpdateUrl );
                URLConnection conn = Url.openConnection();
                
                //set connect timeout
                conn.setConnectTimeout( 10000 );
                //set read timeout
                conn.setReadTimeout( 10000 );
                
                conn.connect();
                is = conn.getInputStream();
                // getContentLength returns -1 when the server sends no length, and that still
                // passes the != 0 test: the file downloads, but no progress messages are sent.
                // Only a declared length of 0 takes the else branch.
                long fileSize = conn.getContentLength() ;
     
                if( fileSize != 0 ) {
                    FOS = new FileOutputStream( fullFileName );
                    byte buf[] = new byte[1024];
                    float fDownloadFilePosition = 0;//已经下载文件长度
                    int progress = 0;
                    do{
                        int numread = is.read( buf );
                        if( numread == -1 ) {
                            break;
                        }
                        FOS.write( buf, 0, numread );
                        fDownloadFilePosition += numread;
                        if ( fileSize > 0 ) {
                            // Percentage of the declared length: 512000 bytes read out of 1024000
                            // gives 100 * 0.5 = 50.
                            progress = ( int )( 100.0f * ( fDownloadFilePosition / fileSize ) );
                            TransMessageSender.getInstance().sendUpdateProgressMessage( progress );
                        }
                    } while (true);
             
                    // The .md5 file records the digest of what was actually downloaded, whether or
                    // not it matches. A match sends the file path as finished; a mismatch sends
                    // status 4 and keeps the file.
                    String md5String = myGetMd5String( fullFileName );
                    myChmod( fullFileName, 0644 );
                    createMd5File( fullFileName + ".md5", md5String );
                    if( md5String.equalsIgnoreCase( mMd5String ) ) {
                        TransMessageSender.getInstance().sendUpdateFinishedMessage( fullFileName );
                    }
                    else {
                        TransMessageSender.getInstance().sendUpdateStatusMessage( 4 );
                    }
                } else {
                    TransMessageSender.getInstance().sendUpdateStatusMessage( 1 );
                    deleteFile( fullFileName );
                }
            } catch ( FileNotFoundException ex ) { // Monitor when the file reading error
                ex.printStackTrace();
                TransMessageSender.getInstance().sendUpdateStatusMessage( 1 );
                deleteFile( fullFileName );
            } catch( SocketException ex ) { // Monitor network abnormal interrupted
                ex.printStackTrace();
                TransMessageSender.getInstance().sendUpdateStatusMessage( 2 );
                deleteFile( fullFileName );
            } catch (Exception ex) { // Catch all the other exceptions
                ex.printStackTrace();
                TransMessageSender.getInstance().sendUpdateStatusMessage( 3 );
                deleteFile( fullFileName );
            } finally {
                // Runs on every path, so both streams are closed after success and after each
                // failure.
                try {
                    if ( is != null ) {
                        is.close();
                    }
                    if ( FOS != null ) {
                        FOS.close();
                    }
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    public class CheckUpdate {
        private int mVersionCode = 0;
        public CheckUpdate( int versionCode ) {
            mVersionCode = versionCode;
        }
        
        public boolean hasUpdate() {
            boolean bHasUpdate = false;
            // The resource URL must already contain a query string, because the version is
            // appended with "&"; version 12 adds "&version=12".
            String check_update_url = mContext.getString( R.string.trans_payment_update_url ) + "&version=" + mVersionCode;
            InputStream is = null;
            int len = 1024;
            HttpURLConnection conn = null;
            try {
                URL url = new URL( check_update_url );
                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout( 10000 );
                conn.setConnectTimeout( 15000 );
                conn.setRequestMethod( "GET" );
                conn.setDoInput( true );
                conn.connect();
                int response = conn.getResponseCode();
                if ( response == RESPONSE_STATUS_OK ) {
                    is = conn.getInputStream();
                    String contentAsString = readIt( is, len );
                    contentAsString = contentAsString.trim();
                    
                    // An empty body gives false. When the flag is true, url and md5sum default to
                    // "" if the JSON lacks them.
                    if ( !contentAsString.equals( "" ) ) {
                        // parse content into json object
                        JSONObject jo = new JSONObject( contentAsString );
                        
                        // 1. update
                        if ( jo.has( JSON_KEY_UPDATE ) ) {
                            bHasUpdate = jo.getBoolean( JSON_KEY_UPDATE );
                            if ( bHasUpdate ) {
                                String updateUrl = "";
                                String md5sum = "";
                                if ( jo.has( JSON_KEY_URL ) ) {
                                    updateUrl = jo.getString( JSON_KEY_URL );
                                }
                                if ( jo.has( JSON_KEY_MD5SUM ) ) {
                                    md5sum = jo.getString( JSON_KEY_MD5SUM );
                                }
                                
                                setPaymentHasUpdate( true );
                                setPaymentUrl( updateUrl );
                                setPaymentMd5( md5sum );
                            }
                        }
                    }
                    
                    if ( is != null ) {
                        is.close();
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            } finally {
                if ( conn != null ) {
                    conn.disconnect();
                }
            }
            return bHasUpdate;
        }
        
        /**
         * Reads the whole stream as UTF-8. len sets only the chunk size, not a limit, so a body
         * longer than 1024 characters is still read in full.
         */
        public String readIt( InputStream stream, int len ) throws IOException, UnsupportedEncodingException { 
            Reader reader = new InputStreamReader( stream, "UTF-8" );
            
            char[] buffer = new char[len];
            StringBuilder content = new StringBuilder();
            int count;
            while ( ( count = reader.read( buffer ) ) != -1 ) {
                content.append( buffer, 0, count );
            }
            return content.toString();
        }
        
        public boolean fileExist( String filePath ) throws IOException {
            File fileName = new File( filePath );
            return fileName.exists();
        }
    }
}
