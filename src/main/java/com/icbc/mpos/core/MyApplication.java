/*
 * Application subclass that prepares the process at startup and offers shared helpers afterwards.
 * onCreate stores the static instance, initializes the transaction API, creates the internal and
 * external mpos directories, loads server overrides through ConfigFileHelper.readLandiConfig and
 * then configures the transaction socket from Config in SSL or plain mode. The remaining methods
 * hand out a lazily built SQLHelper and keep version data and the update flag as strings in the
 * transaction API's key-value store.
 */
package com.icbc.mpos.core;

import android.app.Application;

import com.icbc.mpos.api.ITransation;
import com.icbc.mpos.core.db.SQLHelper;
import com.landicorp.icbc.mpos.core.LandiTransation;
import com.landicorp.icbc.mpos.core.update.model.VersionFileBean;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.io.File;

public class MyApplication extends Application{
    /**
     * Null until onCreate runs, so getApp returns null before then.
     */
    private static MyApplication mAppApplication;                   //  MyApplication的mAppApplication实例
    private ITransation transApi = LandiTransation.getInstance();
    private SQLHelper sqlHelper;

    public static MyApplication getApp(){
        return mAppApplication;
    }
    public void onCreate(){
        super.onCreate();
        DebugHelper.setDebug(false);
        mAppApplication = this;
        // Initialized with this context before setSocketOperator and the key-value calls in this
        // class use the API.
        LandiTransation.getInstance().init(this);
        //创建目录
        String paramFilePath = getApplicationContext().getFilesDir().getAbsolutePath() + "/mpos/";
        // Directory under the app's internal files folder, created together with any missing
        // parents.
        File paramFileDir = new File(paramFilePath);
        if (!paramFileDir.exists()) {
            paramFileDir.mkdirs();
        }

        // Must exist before ConfigFileHelper.writeConfig runs, because its FileWriter throws on a
        // missing folder.
        File mposDir = new File(Config.MPOS_FILEPATH);
        if (!mposDir.exists()) {
            mposDir.mkdirs();
        }

        /**
         * 设置连接mpos服务器的IP和端口
         */
        ConfigFileHelper.readLandiConfig();
        // readLandiConfig has to run before this point, since this log and the socket setup below
        // read the values it may overwrite.
        DebugHelper.fwh("ip="+Config.ip+",port="+Config.port+",ssl_flag="+Config.SSL_FLAG);
	    // Only the value 1 selects SSL with the built-in certificate and password; any other value
	    // opens a plain socket with null certificate and password.
	    if(Config.SSL_FLAG==1){
	    	
	    	//===================动态更改终端连接环境-SSL模式===================
            /*交易处理设置SocketOperator
	        * @param type SocketOperator类型,1为SSL模式
	        * @param host 服务器IP地址
	        * @param port 服务器端口号
	        * @param cert 证书String值
	        * @param psd  证书密码
	        * @param timeout 超时时间
	     	* */
	    	transApi.setSocketOperator(1, Config.ip, Config.port, Config.CERTIFICATE, 
	        		Config.PASSWORD,
	        		Config.TIMEOUT_NETWORK);
	    	
	    }else{
		        
	        //===================动态更改终端连接环境-非SSL模式===================
	    	transApi.setSocketOperator(0, Config.ip, Config.port, null, null, Config.TIMEOUT_NETWORK);
	    }
	    transApi.setNeedTestConnect(true);
    }


    //获取数据库类
    public  SQLHelper getSQLHelper(){
          // Built on first request with the application instance and reused; onTerminate closes it
          // only if it was built.
          if (sqlHelper == null)
              sqlHelper = new SQLHelper(mAppApplication);
          return sqlHelper;
    }

    //应用程序退出时，调用方法（事件）
    public void onTerminate(){
        //在手机上并不一定会调用
        if (sqlHelper !=null)
           sqlHelper.close();
        super.onTerminate();
    }

    public void saveUpdateFlag(int updateFlag) {
        // Stored as text, so an updateFlag of 2 is saved as "2".
        transApi.saveStringValue(Config.KEY_UPDATE_FLAG, updateFlag + "");
    }

    public void saveVersionInfo(VersionFileBean versionFile) {
        transApi.saveStringValue(Config.KEY_APP_VERSION,
                versionFile.getApkVer() + "");
        transApi.saveStringValue(Config.KEY_APP_VERSION_NAME,
                versionFile.getApkName());
        transApi.saveStringValue(Config.KEY_UNS_VERSION,
                versionFile.getTmsVer() + "");
        transApi.saveStringValue(Config.KEY_UNS_VERSION_NAME,
                versionFile.getTmsVerName());
    }

    /**
     * Removes exactly the four keys saveVersionInfo writes; KEY_UPDATE_FLAG stays in place.
     */
    public void removeVersionInfo() {
        transApi.removeStringValue(Config.KEY_APP_VERSION);
        transApi.removeStringValue(Config.KEY_APP_VERSION_NAME);
        transApi.removeStringValue(Config.KEY_UNS_VERSION);
        transApi.removeStringValue(Config.KEY_UNS_VERSION_NAME);
    }

    public String getStringValue(String key) {
        // Passes null as the default argument to the transaction API's lookup.
        return transApi.getStringValue(key, null);
    }


}
