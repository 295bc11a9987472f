/*
 * Downloads one or more files in the background of an AsyncTask and reports the outcome to a
 * DownloadFileListener. For each FileParams it checks that the save name stays inside the save
 * folder, creates the folder or deletes an old copy, then calls BasicHttpClient.httpDownLoad with
 * this task as progress callback. onPostExecute gets the collected files: null means failure, a
 * DownloadVersionFileListener gets the first file parsed as a version file, and any other listener
 * gets the whole vector.
 */
package com.landicorp.icbc.mpos.core.update;

import android.os.AsyncTask;

import com.icbc.mpos.api.error.ErrorResult;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.update.listener.DownloadFileListener;
import com.landicorp.icbc.mpos.core.update.listener.DownloadVersionFileListener;
import com.landicorp.icbc.mpos.core.update.model.FileParams;
import com.landicorp.icbc.mpos.core.update.model.VersionFileBean;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class DownloadFileAsynTask extends AsyncTask<FileParams, Integer, Vector<File>> implements BasicHttpClient.DownLoadingProgress{
	private DownloadFileListener mListener;
	
	public DownloadFileAsynTask(DownloadFileListener listener){
		super();
		mListener = listener;
	}
	
	@Override
	protected Vector<File> doInBackground(FileParams... params) {
		Vector<File> files = new Vector<File>();
		try{

				// Any exception in one file aborts the whole batch: the catch below returns null,
				// so files already downloaded are never reported.
				for(FileParams p:params){
					// The name check runs before anything is created or deleted on disk.
					if(!isInsideFolder(p.getSavePath(), p.getSaveName())){
						throw new IOException("invalid file name: " + p.getSaveName());
					}
					File f = new File(p.getSavePath());
					if(!f.exists()){
						f.mkdirs();
					}else{
						// The path is built by plain concatenation, so savePath must already end
						// with a separator, as the UpdateManager paths do.
						File o = new File(p.getSavePath() + p.getSaveName());
						if(o.exists()){
							o.delete();
						}
					}
					File file = BasicHttpClient.httpDownLoad(p.getUrl(),p.getSavePath(),p.getSaveName(),this);
					files.add(file);
					publishProgress(50);
				}
				return files;
				
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links: folder "/sdcard/mpos/" with name "../x" gives
	 * "/sdcard/x", which lacks the prefix "/sdcard/mpos/", so false. The added separator also
	 * rejects "." (resolves to the folder itself) and a sibling such as "/sdcard/mpos2".
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		if(name == null){
			return false;
		}
		File base = new File(folder).getCanonicalFile();
		File target = new File(folder + name).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Vector<File> result) {
		super.onPostExecute(result);
		System.out.println("onPostExecute");
		// Null here only comes from the catch in doInBackground.
		if(result == null){
			mListener.onFail(ErrorResult.DEF_DOWNLOAD_FAIL,"网络异常");
		}else{
			//解析版本文件
			if(mListener instanceof DownloadVersionFileListener){
				parseVersionFile(result.get(0));
			}else{
				mListener.onResult(result);
			}
		}
	}
	
	/**
	 * Each line is split on "|". "APK|12|app.apk" sets apkVer 12 and apkName "app.apk". A line
	 * whose first field equals the first seven characters of the terminal name, e.g.
	 * "ABCDEFG|1.2.3|a.uns|b.uns", sets tmsVerName "1.2.3", tmsVer 123 and tmsNames [a.uns,
	 * b.uns]. Other lines are ignored, and a later matching line overwrites an earlier one.
	 */
	private void parseVersionFile(File file){
		DebugHelper.fwh("===========================开始读配置文件===============================");
		DownloadVersionFileListener vfListener = (DownloadVersionFileListener)mListener;
		if(!file.exists()){
			DebugHelper.fwh("Error:没有" + file.getPath() + ":" + file.getName());
			vfListener.onFail(ErrorResult.DEF_DOWNLOAD_FAIL, "版本检查失败");
			return;
		}
		BufferedReader bufferedReader = null;  
		
		try{
			bufferedReader = new BufferedReader(new FileReader(file)); 
			VersionFileBean fileBean = new VersionFileBean();
			for (String line; (line = bufferedReader.readLine()) != null;) {
				System.out.println("line:" + line);
				String[] fields = line.trim().split("\\|");
				// The APK tag is matched case-insensitively, the terminal prefix case-sensitively.
				if(fields[0].toUpperCase().equals("APK")){
					int apkVer = Integer.parseInt(fields[1]);
					fileBean.setApkVer(apkVer);
					String apkName = fields[2];
					fileBean.setApkName(apkName);
				}else if(fields[0].equals(AppPara.getInstance().getM35DeviceInfo().getName().substring(0,7))){
					fileBean.setTmsVerName(fields[1]);
					int tmsVer = Integer.parseInt(fields[1].replaceAll("\\.", ""));
					fileBean.setTmsVer(tmsVer);
					Vector<String> tmsNames = new Vector<String>();
					for(int i=2;i<fields.length;i++){
						tmsNames.add(fields[i]);
					}
					fileBean.setTmsName(tmsNames);
				}
			}
			// Called even when no line matched, with whatever defaults VersionFileBean has.
			vfListener.onResult(fileBean);
		}catch (Exception e) { 
			e.printStackTrace();  
			vfListener.onFail(ErrorResult.DEF_DOWNLOAD_FAIL, "未发现新版本");
		} finally {    
			try { 
				if (bufferedReader != null)
					bufferedReader.close(); 
			} catch (IOException e) {
				e.printStackTrace();
				vfListener.onFail(ErrorResult.DEF_DOWNLOAD_FAIL, "未发现新版本");
			}
		}
	}
	
	/**
	 * 更新文件下载进度
	 */
	@Override
	public void onDownloadingProgress(int fileSize,int currentSize) {
		// Forwards the byte counts BasicHttpClient reports during httpDownLoad to the listener.
		mListener.onDownloading(fileSize,currentSize);
	}

	@Override
	public void onDownloadingComplete() {
	}

}
