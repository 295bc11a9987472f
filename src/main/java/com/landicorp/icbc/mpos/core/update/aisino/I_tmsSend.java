/*
 * Runs the device side of a TMS file download over a framed byte protocol: it announces readiness,
 * answers the peer's PREADY with a file list built from tms.ini, streams the requested file blocks
 * in FDAT frames, and sends SEXIT when the peer reports the download finished. There are two ways
 * to drive it. The socket constructor blocks inside TMS_DownLoad and polls the Bluetooth input for
 * frames. The path constructor instead waits for the caller to push raw bytes into didReceiveData
 * and reports results through a SendDataDelegate. Both paths share the frame checks, the
 * IsNewPack, IsPackFile and PosType state left by earlier commands, and SendTMSFrame/TmsSend for
 * output, which goes to the delegate when one is set and to the socket otherwise.
 */
package com.landicorp.icbc.mpos.core.update.aisino;

import android.bluetooth.BluetoothSocket;

import com.icbc.mpos.api.error.ErrorResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Holds the mutable state of one download session, so one instance serves one transfer at a time.
 */
public class I_tmsSend {
	public  String PATH_SEP_CHAR = "/";
	
	public BluetoothSocket bluesocket = null;
	public OutputStream blueout = null;
	public InputStream bluein = null;

	/**
	 * Filled from bytes 5..8 of the PREADY data and handed to SendFileData with every block
	 * request.
	 */
	public int sndDelayMs = 0;
	
	public String LOG_TAG = "TMS更新";
	

	/**
	 * After TMS_DownLoad returns, errCode holds success (0) or error (1); a failed write in
	 * SendTMSFrame also sets it to error.
	 */
	public int errCode;
	public int success = 0;
	public int error = 1;
	
	/**
	 * Default message, overwritten on receive, send, file-read and cancel failures, so it only
	 * describes the last failure recorded.
	 */
	public String errMsg = "发送失败";
	
	
	
	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public int getCode() {
		return errCode;
	}

	public void setCode(int code) {
		this.errCode = code;
	}

	// 发送数据 回调接口
	private SendDataDelegate delegate;

	/**
	 * SendDataDelegate
	 */
	public interface SendDataDelegate {

		/**
		 * 将要发送数据
		 * 
		 * @param data
		 */
		public void willSend(byte[] data);

		public void onSuccess();

		//code 错误码
		public void onError(int code);
		
	}

	public void setSendDataDelegate(SendDataDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Set on the first didReceiveData call and never cleared, so only that first chunk is scanned
	 * for a leading 0x04 byte.
	 */
	private boolean isReceived;
	
	/**
	 * Accumulates pushed bytes into receivedData until a whole frame has arrived, then hands a
	 * copy to dataReceived. Needs receivedData from the path constructor and a delegate to already
	 * be set.
	 */
	public  void didReceiveData(byte[] data) {

		int dtLength = data.length;
		byte[] dt = data;

		// Drops any noise before the first 0x04 of the first chunk; if no 0x04 is present, the
		// chunk is kept whole.
		if (!isReceived) {
			for (int i = 0; i < dtLength; i++) {
				if (data[i] == NEWSTX) {
					dt = I_TmsUtils.subBytes(data, i);
					dtLength = dtLength - i;
					break;
				}
			}

		}
		isReceived = true;

		// Appends the chunk at offset len, so frames split across several calls are reassembled in
		// order.
		I_TmsUtils.memcpy(receivedData, len, dt, 0, dtLength);
		len += dtLength;
		// Bytes 1..2 are the big-endian body length and exist only once at least three bytes are
		// buffered.
		if (len > 2) {
			int datalen = bytesToShort(I_TmsUtils.subBytes(receivedData, 1, 2));
			// A frame is complete when this chunk ends in 0x03 and the length field equals total
			// minus 13. Example: a 14-byte frame with length field 1 gives 14-5-8 = 1 and is
			// accepted.
			if (dt[dtLength - 1] == 0x03 && datalen == len - 5 - 8) {
				byte[] completedReceivedData = new byte[len];
				I_TmsUtils.memcpy(completedReceivedData, receivedData, len);
				// Starts a fresh buffer for the next frame, so the delivered copy is not
				// overwritten later.
				receivedData = new byte[2500];
				len = 0;
				dataReceived(completedReceivedData);
			}
		}
	}

	private int STX = 0x02;
	private int ETX = 0x03;
	/**
	 * A 0x04 start byte marks the framing with 8 MAC bytes before ETX; 0x02 frames end at index
	 * length+4 with no MAC.
	 */
	private int NEWSTX = 0x04;
	private int STATUS_FAIL = -1;
	/**
	 * Reported through delegate.onError when a pushed frame fails its ETX or XOR check.
	 */
	private int STATUS_ERROR = -2;	
	private int STATUS_TMOUT = -3;	
	private int FILE_VER_LEN = 16;
	
	private final String FNAME_TASKINI = "tms.ini";
	/**
	 * Count of bytes buffered in receivedData for the frame being assembled.
	 */
	private int len;
	/**
	 * Set from the start byte of each received frame; picks the frame layout to check and whether
	 * PREADY may overwrite PosType.
	 */
	private int IsNewPack = 1;
	/**
	 * Set by CheckFilePack results on a DOWN request; makes SendFileData read lengths and offsets
	 * from the pack header instead of the raw file.
	 */
	private int IsPackFile = 0;
	
	private final int MAX_FILENAME_LEN = 32;
	private int gs_posTransType = 0;
	/**
	 * Holds the 16 model bytes from PREADY data offset 9, compared against pack-header versions in
	 * CheckFilePack.
	 */
	private byte[] PosType = new byte[24];
	

    
    public final int TMS_CMD_SREADY = 0x01;
	public final int TMS_CMD_PREADY = 0x02;
	public final int TMS_CMD_LIST = 0x03;
	public final int TMS_CMD_DOWN = 0x04;
	public final int TMS_CMD_FDAT = 0x05;
	public final int TMS_CMD_FIN = 0x06;
	public final int TMS_CMD_SEXIT = 0x07;
	public final int TMS_CMD_ERR = 0x08;
	public final int TMS_CMD_DWN_PARAM = 0x09;
	public final int TMS_CMD_PARAM_DAT = 0x0A;
	public final int TMS_CMD_RECVTIME = 0x0B;
	public final int TMS_CMD_CANCEL = 0x12;
	
	public final int TMS_APPVER_LEN = 32;
	public String TMS_APPID = "0000";
	public String TMS_FACTORY_ID = "10";
	public String TMS_MACHINE_ID = "01";
	
	/**
	 * Built once when the field is initialised, so later changes to TMS_APPID, TMS_FACTORY_ID or
	 * TMS_MACHINE_ID do not change it; here it is the 8 bytes "00001001".
	 */
	public byte[] gs_PRE_VER = (TMS_APPID+TMS_FACTORY_ID+TMS_MACHINE_ID).getBytes();
	
	/**
	 * Source of the DES key that CalcMac loads through memcpyHex; changing it changes every
	 * pack-header MAC comparison.
	 */
	public String TmsMackey = "/x23/x23/x23/x23/x23/x23/x23/x23/x23/x23/x23/x23/x23/x23/x23/x23";
	
	private String filePath ; 
	
	/**
	 * Blocks until the whole download ends, because it calls TMS_DownLoad directly; read the
	 * outcome afterwards through getCode and getErrMsg.
	 */
	public I_tmsSend(BluetoothSocket socket, String path){
		I_Log.writeLog(LOG_TAG, "应用更新开始");
		this.bluesocket = socket ;
		I_Log.setLogFlag(true);
		try {
			this.bluein = socket.getInputStream();
			this.blueout = socket.getOutputStream();
		} catch (IOException e) {
			I_Log.writeLog(e);
		}
		
		TMS_DownLoad(1,path);
	}
	
	/**
	 * Sets up the push-driven mode: no socket is opened, and input arrives only through
	 * didReceiveData.
	 */
	public I_tmsSend ( String path){
		
		this.filePath = path ; 
		this.len = 0 ; 
		this.receivedData = new byte[2500] ; 
	}

	/**
	 * Reassembly buffer of 2500 bytes for didReceiveData, allocated by the path constructor.
	 */
	private byte[] receivedData;

	/**
	 * Repeats the receive-side frame checks on a complete pushed frame and dispatches it through
	 * RHDDownload; any failure reports STATUS_ERROR (-2) to the delegate.
	 */
	private void  dataReceived(byte[] RevBuff){
		I_TMSFrame tmsfrm = new I_TMSFrame();

		   byte[] rbuf = new byte[2048];
       int status = 0;

       int RecvLen = RevBuff.length;
       int dataLen = bytesToShort(I_TmsUtils.subBytes(RevBuff, 1, 2));
       tmsfrm.toBean(RevBuff);

       if( (RevBuff[0] == STX )){ IsNewPack = 0;}
       if(RevBuff[0] == NEWSTX){ IsNewPack = 1;}
       if(IsNewPack==0)
       {
        // Bytes past the declared frame end are copied aside into rbuf, and RecvLen is trimmed to
        // the frame size.
        if(RecvLen>(dataLen+5))
        {
        	RecvLen -= (dataLen+5);
                   I_TmsUtils.memcpy(rbuf,0,RevBuff,dataLen+5,RecvLen);
                   RecvLen = dataLen+5;
        }

        // For 0x02 frames the ETX must sit at index dataLen+4, right after the stx, the two length
        // bytes, the cmd and the dataLen data bytes.
        if(RevBuff[dataLen+3+1]!=ETX)
        {
        	delegate.onError(STATUS_ERROR);
        	return;
		}
  	  }else
  	  {
     if(RecvLen > (dataLen+5+8))
        {
        	RecvLen -= (dataLen+5+8);
                   I_TmsUtils.memcpy(rbuf,0,RevBuff,dataLen+5+8,RecvLen);
                   RecvLen = dataLen+5+8;
        }
                   if(RevBuff[dataLen+5+8-1]!=ETX)
        {
        	delegate.onError(STATUS_ERROR);
        	return;
		}

       }

       // XOR over cmd plus the dataLen data bytes; because the last data byte is the sender's XOR
       // of what precedes it, a valid frame sums to 0.
       status = CalcXorSum(I_TmsUtils.subBytes(RevBuff,3), (dataLen+1));
       if(status!=0)
       {
			delegate.onError(STATUS_ERROR);
			return;
       }
		RHDDownload(tmsfrm ,RecvLen) ;
		
	}

	/**
	 * Handles one validated command in push mode; results go only to the delegate, and any reply
	 * is sent through SendTMSFrame.
	 */
	private void RHDDownload(I_TMSFrame tmsfrm ,int PktLen){
		int ret;
		  int cmdint = 0;

		String CurDownFile = "";
		int blkNum;
		int blkSize;
		String dwnfname;
		I_TMSDownFileReq pReq = new I_TMSDownFileReq();
		byte[] PosModel = new byte[8];
		int foff;

		String inifname = filePath;
		String fileDir = filePath;

		cmdint = tmsfrm.cmd;

		// The return after the switch means the loop body runs exactly once per call.
		while (true) {
			switch (cmdint) {
				case TMS_CMD_PREADY: {
					I_Log.writeLog(LOG_TAG, "准备发送下载文件信息");
					// The first PREADY data byte is stored as the transaction type.
					gs_posTransType = tmsfrm.data[0];
					// Example: filePath "/sdcard/tms/" gives "/sdcard/tms/tms.ini" and the
					// directory "/sdcard/tms//".
					inifname = inifname + FNAME_TASKINI;
					fileDir = fileDir + PATH_SEP_CHAR;

					byte[] tempMs = I_TmsUtils.subBytes(tmsfrm.getData(),5,4);

					sndDelayMs = bytesToInt(tempMs);

					// Model bytes are only taken from 0x04-framed PREADY packets, since only that
					// layout carries them at offset 9.
					if (IsNewPack == 1) {
						I_TmsUtils.memset(PosType, 0, PosType.length);
						I_TmsUtils.memcpy(PosType, 0, tmsfrm.data, 9, 16);
					}


					// Answers PREADY with a LIST frame describing the files named in tms.ini.
					ret = SendTmsInfo(inifname);
					if (ret != 0) {
						delegate.onError(error);
					}
					break;
				}
				case TMS_CMD_DOWN:
					// Decodes the request into big-endian block count, offset, block size, file
					// name and a 5-byte model prefix.
					pReq.toBean(tmsfrm.data);

					bytesToInt(pReq.getRate());

					blkNum = bytesToShort(pReq.getBlkNum());

					foff = bytesToInt(pReq.getFoff());
					blkSize = (int) bytesToShort(pReq.getBlkSize());

					dwnfname = new String(pReq.getFname()).trim();

					I_TmsUtils.memset(PosModel, 0, 8);
					I_TmsUtils.memcpy(PosModel, pReq.getPosModel(), 5);

					// CurDownFile is a fresh empty local here, so any non-empty name re-runs
					// CheckFilePack and refreshes IsPackFile on every DOWN request.
					if (!(dwnfname.equals(CurDownFile))) {
						String fname = fileDir + dwnfname;
						byte[] TmpBuf = new byte[64];

						I_TmsUtils.memset(TmpBuf, 0, TmpBuf.length);

						byte[] FileSizeBuf = new byte[4];
						ret = CheckFilePack(fname, TmpBuf, FileSizeBuf);
						if (ret == 0) {
							IsPackFile = 1;
							I_Log.writeLog(LOG_TAG, "合并文件");
						} else {
							IsPackFile = 0;
							I_Log.writeLog(LOG_TAG, "不是合并文件");
						}
					}

					I_Log.writeLog(LOG_TAG, "下载文件 ---文件名："
							+ dwnfname + " 块数：" + blkNum + " 块大小："
							+ blkSize + " 偏移量：" + foff);

					// Sends blkNum blocks starting at foff, one FDAT frame per block.
					ret = SendFileData(dwnfname, fileDir, foff, blkSize,
							blkNum, sndDelayMs, PosModel);
					if (ret != 0) {
						delegate.onError(error);
					}
					break;
				// Replies with SEXIT before reporting success, so the peer sees the exit frame
				// first.
				case TMS_CMD_FIN:
					I_Log.writeLog(LOG_TAG, "下载结束");

					SendDLLSExit();
					
					delegate.onSuccess();
					break;

				case TMS_CMD_CANCEL:
					I_Log.writeLog(LOG_TAG, "下载取消");

					
					delegate.onError(ErrorResult.DEF_DOWNLOAD_CALCEL);
					break;
				
				default:
					break;
			}
			return ;

		}
	}
	
	/**
	 * Synchronous download loop for socket mode. It announces readiness, then handles one
	 * validated frame per iteration until FIN (returns success), CANCEL, a send failure or a
	 * receive failure (all return error). The result is also stored in errCode and errMsg.
	 */
	public int TMS_DownLoad(int CommType, final String path )
	{
        I_TMSFrame tmsfrm = new I_TMSFrame();
        int ret;
        byte[] plenBuf = new byte[4] ; 
        byte[] TmpBuf = new byte[64];
		int cmdint = 0;

		String CurDownFile = "";
		String dwnfname;
        int blkSize;
        int blkNum;
        int foff;
        byte[] PosModel = new byte[8];
        

        String inifname = path;
        String fileDir = path;

        I_Log.writeLog(LOG_TAG, "通知MPOS DLL就绪");
        SendDLLReady();	
        while (true){
		// Waits for one frame; the 5 reaches RecvData, which passes 5*1000 to its timer check.
		ret =RecvTmsPkt(tmsfrm,plenBuf,5);
        if(ret == 0)
        {
          cmdint = tmsfrm.cmd;

        	switch (cmdint) {
			case TMS_CMD_PREADY: {
				I_Log.writeLog(LOG_TAG, "准备发送下载文件信息");
				gs_posTransType = tmsfrm.data[0];

				inifname = inifname + FNAME_TASKINI;
				fileDir = fileDir + PATH_SEP_CHAR;
				
				byte[] tempMs = I_TmsUtils.subBytes(tmsfrm.getData(),5,4);
				
				sndDelayMs = bytesToInt(tempMs);

				if (IsNewPack == 1) {
					I_TmsUtils.memset(PosType, 0, PosType.length);
					I_TmsUtils.memcpy(PosType, 0, tmsfrm.data, 9, 16);
				}

				ret = SendTmsInfo(inifname);
				if (ret != 0) {
					this.errCode = error;
					return error;
				}
				break;
			}
			case TMS_CMD_DOWN: 	
				I_TMSDownFileReq pReq = new I_TMSDownFileReq();
                pReq.toBean(tmsfrm.data);

                bytesToInt(pReq.getRate());

		        blkNum = (int)bytesToShort(pReq.getBlkNum());

		        foff = bytesToInt(pReq.getFoff());
		        blkSize =  (int)bytesToShort(pReq.getBlkSize());

		        dwnfname = new String(pReq.getFname()).trim();

		        I_TmsUtils.memset(PosModel, 0, 8);
				I_TmsUtils.memcpy(PosModel, pReq.getPosModel(), 5);

		    	// Unlike push mode, CurDownFile persists across iterations here, so the pack check
		    	// runs only when the requested name changes.
		    	if(!(dwnfname.equals(CurDownFile)))
		        {
					CurDownFile = dwnfname;

		            String fname = fileDir + dwnfname;

		            I_TmsUtils.memset(TmpBuf, 0, TmpBuf.length);

					byte[] FileSizeBuf = new byte[4];
		            ret = CheckFilePack(fname,TmpBuf,FileSizeBuf);
		            if(ret == 0) {
						IsPackFile = 1;
						I_Log.writeLog(LOG_TAG, "合并文件");
		            }else
					{
						IsPackFile = 0;
						I_Log.writeLog(LOG_TAG, "不是合并文件");
					}
		        }

		        I_Log.writeLog( LOG_TAG , "下载文件 ---文件名：" + dwnfname  +" 块数：" + blkNum + " 块大小：" + blkSize + " 偏移量：" + foff);

                ret = SendFileData(dwnfname,fileDir,foff,blkSize,blkNum, sndDelayMs, PosModel);
                if(ret != 0) {
                	this.errCode = error;
        			return error;
        		}
                break;
            // Finish sends SEXIT and ends the loop with success.
            case TMS_CMD_FIN:
                I_Log.writeLog(LOG_TAG, "下载结束");

                SendDLLSExit();
                ret = success;
                this.errCode = success;
                return ret;
            case TMS_CMD_CANCEL:	
                I_Log.writeLog(LOG_TAG, "下载取消");
				this.errMsg = "TMS更新失败";
				this.errCode = error;
                return error;
            default:
                break;
        }
        }
        else
        {
        this.errCode = error;
        if(ret==255){
        	this.errMsg = "TMS更新失败";
        }else
        {
        	this.errMsg = "TMS更新失败";
        }

        return error;
        }

        }
    }

	/**
	 * Builds the LIST frame: the app version and parameter version from tms.ini, then one file
	 * entry per usable [tmsfile] line. It returns -1 only if FillFileInfo fails.
	 */
	public int SendTmsInfo(String inifname) /* 发送文件信息 */
    {
		I_TMSFrame tmsfrm = new I_TMSFrame();

        int ret;

        I_TMSInfo pTmsInfo = new I_TMSInfo();
		tmsfrm.cmd = TMS_CMD_LIST;
        /* 获得应用版本信息 */
        GetAppVer(pTmsInfo.getAppVer(), inifname);

        /* 获得参数版本信息 */
        GetParamVer(pTmsInfo.getParamVer(), inifname);

        /* 填写文件信息 */
        ret = FillFileInfo(pTmsInfo, inifname);
        if (ret != 0) {
            return -1;
        }

        I_TmsUtils.memcpy(tmsfrm.getData(), pTmsInfo.toBytes());

        // The frame length grows by one I_TMSFileInfo size per listed file on top of the fixed
        // 277.
        SendTMSFrame(tmsfrm, (short)(pTmsInfo.getFcnt() * new I_TMSFileInfo().size()
                + 277));

        return 0;
    }

    /**
     * Fills ver with gs_PRE_VER plus the appver value, then pads it with spaces to 32 bytes.
     * Example: appver "1.2.3" gives "000010011.2.3" followed by 19 spaces.
     */
    public int GetAppVer(byte[] ver, String inifname)
    {
        String defaultval = "222222";
        I_TmsUtils.strcpy(ver,gs_PRE_VER);

        try {

 			String version =  I_TmsUtils.getValue(inifname,"appinfo", "appver", defaultval);

 			// A missing key yields the default "222222", which is reported as "000000".
 			if(version.equals(defaultval)){
 				version = "000000";
 			}
 			
            // A value longer than the 24 bytes left after the 8-byte prefix is replaced by
            // "111111".
            if (version.length() > (TMS_APPVER_LEN - I_TmsUtils.strlen(ver)))
            {
            	version = "111111";
            }
            I_TmsUtils.strcat(ver, version);
            I_TmsUtils.memset(ver, I_TmsUtils.strlen(ver), ' ', TMS_APPVER_LEN - I_TmsUtils.strlen(ver));
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Copies the paramver value into ver and returns true; when the key is empty or missing, ver
     * is left untouched and false is returned.
     */
    public boolean GetParamVer(byte[] ver, String inifname)
    {
        String version="" ;
		try {
			version = I_TmsUtils.getValue(inifname,"appinfo", "paramver", "");
			if(!version.equals("")){		
				I_TmsUtils.memcpy(ver,version);
				return true;
			}
		} catch (Exception e) {
			I_Log.writeLog(LOG_TAG , "获取参数版本失败" + e.getMessage());
			I_Log.writeLog(e);

		}
         
        return false;
    }
    
    /**
     * Walks the NUL-separated "name=version" lines of the [tmsfile] section. Each name is resolved
     * against the ini file's directory, and an entry is added for each file longer than 0 bytes.
     * The file count is stored as a byte.
     */
    public int FillFileInfo(I_TMSInfo pTmsInfo, String inifname) {
        int fcnt = 0;
        int FileLen;
        int ret;
        byte[] FileVer = new byte[16];

        byte[] pBeg = new byte[2048];

        String fileDir = inifname;

        /* 配置文件所在目录 */
        int index = fileDir.lastIndexOf(PATH_SEP_CHAR);
        
        
        // pBeg starts zeroed, so the gaps left between the copied lines act as string terminators.
        GetPrivateProfileSection("tmsfile", pBeg, pBeg.length, inifname);

        while ((I_TmsUtils.strchr(pBeg, '=')) != null ) {
        	
            String beg = new String(I_TmsUtils.subBytes(pBeg, 0, I_TmsUtils.strlen(pBeg))).trim();
            String[] pArr = new String(beg).trim().split("=", -1);
            
            String FileName = pArr[0];
            
            
            /* 组建文件全路径 */
            String fname = fileDir.substring(0, index + 1);
            fname += FileName;

            FileLen = GetFileLen(fname);

            // Missing or empty files are skipped by moving pBeg past this string and its
            // terminator.
            if (FileLen <= 0) {
                pBeg = I_TmsUtils.subBytes(pBeg, I_TmsUtils.strlen(pBeg) + 1);
                continue;
            }
            
            byte[] FileSizeBuf = new byte[4]; 
            I_TMSFileInfo  tmsFileInfo = new I_TMSFileInfo();
            
            // For a pack file, the listed version and size come from the matching header record
            // rather than from the ini line and the raw file length.
            ret = CheckFilePack(fname,FileVer,FileSizeBuf);
            if(ret == 0) {
            	
            	I_TmsUtils.memcpy(tmsFileInfo.getFname(),pArr[0],pArr[0].length());
            	I_TmsUtils.memcpy(tmsFileInfo.getVer(), FileVer);
               I_TmsUtils.memcpy(tmsFileInfo.getFsize(), FileSizeBuf);
               pTmsInfo.getArrFileInfo()[fcnt] = tmsFileInfo;
               fcnt++;
            }else 
            {
            	I_TmsUtils.memcpy(tmsFileInfo.getFname(),pArr[0],pArr[0].length());
            	// Otherwise the version is the text after '=' and the size is the big-endian file
            	// length.
            	I_TmsUtils.memcpy(tmsFileInfo.getVer(), pArr[1],pArr[1].length());
            	I_TmsUtils.memcpy(tmsFileInfo.getFsize(), intToBytes(FileLen));
                pTmsInfo.getArrFileInfo()[fcnt] = tmsFileInfo;
                fcnt++;
            }

			pBeg = I_TmsUtils.subBytes(pBeg, I_TmsUtils.strlen(pBeg) + 1);

        }


        pTmsInfo.setFcnt((byte) fcnt);
        return 0;
    }

    /**
     * Treats a file as a pack when its first 0x88 bytes are readable and the 8 bytes at offset 12
     * match CalcMac over bytes 0..11. On a match it copies the 16-byte version into FileVer and
     * the size end-start into FileSize, then returns 0; otherwise it returns -1.
     */
    public int CheckFilePack(String fname,byte[] FileVer,byte[] FileSize)
    {
    	byte[] ConInfo = new byte[137];
    	byte[] CaclData = new byte[16];
    	byte[] CalcResult  = new byte[16];
		I_TMSConfigureInfo TmsConInfo = new I_TMSConfigureInfo();

		FileInputStream fis = null;
    	
        try {
			fis = new FileInputStream(new File(fname));

        	//读取文件头
        	int Ret = fis.read(ConInfo, 0, 0x88);
        	
        	fis.close();
        	
        	if(Ret < 0x88){
        		return -1;
        	}
        	
		} catch (Exception e) {

			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			e.printStackTrace();
			
			return -1;
		}
    	I_Log.writeLog(LOG_TAG + "文件头",ConInfo);
    	I_TmsUtils.memcpy(CaclData,ConInfo,12);
        
        CalcMac(CaclData,12,CalcResult);

        I_Log.writeLog(LOG_TAG + "MAC",CalcResult);

    	
        if(I_TmsUtils.memcmp(CalcResult, I_TmsUtils.subBytes(ConInfo,12), 8) == 0){
        	
        	 // The first configuration record starts at offset 24.
        	 TmsConInfo.toBean( I_TmsUtils.subBytes(ConInfo,24));
        	 
        	 
             // If bytes 1..5 of its version do not match PosType, the second record at offset 80
             // is used instead, without checking it.
             if(I_TmsUtils.memcmp(I_TmsUtils.subBytes(TmsConInfo.getVersion(),1), PosType, 5) != 0)
             {
            	 TmsConInfo.toBean( I_TmsUtils.subBytes(ConInfo,80));
             }
             
             I_TmsUtils.memcpy(FileVer, TmsConInfo.getVersion(), 0x10);

             int end = bytesToInt(TmsConInfo.getEndAddr());
             int start = bytesToInt(TmsConInfo.getStartAddr());

             // Example: start 0x1000 and end 0x5000 give a size of 0x4000, written big-endian into
             // FileSize.
             int filesize  = end-start;
             
             I_TmsUtils.memcpy(FileSize, intToBytes(filesize));
             
             return 0;
        }
    	
    	return -1;
    }
    
	/**
	 * XORs the data into one 8-byte block and DES-encrypts it, leaving 8 bytes in Mac. Example:
	 * DataLen 12 XORs bytes 0..7 with bytes 8..11 padded by four zeros.
	 */
	public int CalcMac(byte[] Data, int DataLen, byte[] Mac)
    {
        byte[] Tmp = new byte[20];

        byte[] Source = new byte[8];
        byte[] Dest = new byte[9];

        /*  异或 */
        for(int i=0; i<DataLen; i += 8)
        {
            if((DataLen - i) < 8)
            {
            	I_TmsUtils.memset(Tmp, 0, 8);
            	I_TmsUtils.memcpy(Tmp, 0, Data, i, (DataLen - i));
                for (int j = 0; j < 8; j++)
                    Source[j] ^= Tmp[j];
            }
            else
            {
                for (int j = 0; j < 8; j++)
                    Source[j] ^= Data[i+j];
            }
        }

        /* DES */
        byte[] TmsMackeyBuf = new byte[16] ;
        I_TmsUtils.memcpyHex(TmsMackeyBuf,TmsMackey,"/x","",16);
        // DESKeySpec uses the first 8 bytes of the 16-byte buffer as the single DES key.
        DES(TmsMackeyBuf,Source,Dest);
        I_TmsUtils.memcpy(Mac, Dest, 8);

        return 0;
    }
	
	/**
	 * Encrypts one block in ECB mode without padding, so SrcBuf must be a multiple of 8 bytes; on
	 * any exception Mac keeps its previous contents.
	 */
	public void DES(byte[] keyBuf, byte[] SrcBuf, byte[] Mac) {  
        try {  
        	  
            SecureRandom sr = new SecureRandom();  
              
            DESKeySpec dks = new DESKeySpec(keyBuf); 
              
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
              
            SecretKey secretkey = keyFactory.generateSecret(dks);  
            
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");  
              
            cipher.init(Cipher.ENCRYPT_MODE, secretkey, sr);
              
            //执行cipher.doFinal(byte[])对字节数组进行加密。 
           byte[] result =  cipher.doFinal(SrcBuf);
            I_TmsUtils.memcpy(Mac, result);

        } catch (Exception e) {  

            e.printStackTrace();  
              
        }  
	}  
	/**
	 * Returns available() on a fresh stream, which is the file length for a regular file; returns
	 * -1 when the file is missing or cannot be opened.
	 */
	public int GetFileLen(String fname) {
        File file;

        FileInputStream fis = null;
        try {
            file = new File(fname);
            if (file.exists()) {

                fis = new FileInputStream(file);
                int len = fis.available();
                fis.close();
                return len;
            }
        } catch (Exception e) {
        	I_Log.writeLog(LOG_TAG , "GetFileLen获取文件失败" + e.getMessage());
        	I_Log.writeLog(e);

        	if(fis!=null){
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
        }
        return -1;
    }

    /**
     * Copies each trimmed line after the "[lpAppName]" header into lpReturnedString, separated by
     * one skipped byte. It returns the number of bytes used, 0 for a null section or empty file
     * name, and -1 on a read error.
     */
    public  int GetPrivateProfileSection(String lpAppName,
                                               byte[] lpReturnedString,
                                               int nSize,
                                               String lpFileName) {
        boolean bInApp = false;

        int nCopyedLen = 0;
        
        if (null == lpAppName
                || "".equals(lpFileName)) {

        	lpReturnedString[0] = 0;
            return nCopyedLen;
        }

        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(new File(new String(lpFileName))));
            while (true) {
                String temp = br.readLine();
                if (null == temp) {
                    br.close();
                    break;
                }

                String buf = temp;

                buf = buf.trim();

                if (buf.equals("[" + lpAppName + "]")) {
                    bInApp = true;
                } else if (bInApp) {
                    I_TmsUtils.memcpy(lpReturnedString,nCopyedLen,buf,0,buf.length());
                    // Example: lines "a=1" and "bb=2" occupy offsets 0..2 and 4..7, leaving
                    // nCopyedLen at 9.
                    nCopyedLen += buf.length() + 1;
                    // Hitting exactly nSize-1 terminates the buffer and stops early, returning
                    // nSize-2.
                    if (nCopyedLen == (nSize - 1)) {
                    	lpReturnedString[nSize - 1] = 0;
                    	br.close();
                        return nSize - 2;
					}
                } else {
                    continue;
                }
            }
        } catch (Exception e) {
        	I_Log.writeLog(LOG_TAG , "GetPrivateProfileSection失败" + e.getMessage());
        	I_Log.writeLog(e);

        	if(br!=null){
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
            e.printStackTrace();
            return -1;
        }
        lpReturnedString[nCopyedLen] = 0;

        return nCopyedLen;
    }

    
	/**
	 * Receives one frame within the timeout and validates the ETX position and the XOR sum the
	 * same way as dataReceived. On success it writes the frame length into pktlen and returns 0;
	 * otherwise it returns the RecvData status or STATUS_ERROR.
	 */
	public int RecvTmsPkt(I_TMSFrame tmsframe, byte[] pktlen ,int tv){
        int ret;
        int len=0;
        byte[] rbuf = new byte[2048];

        byte[] RevBuff = new byte[1024];
        byte[] RevLen = new byte[4];
        int RecvLen;
        
        ret = RecvData(RevBuff, RevLen, tv);

        RecvLen = I_TmsUtils.bytesToInt(RevLen);
        len = bytesToShort(I_TmsUtils.subBytes(RevBuff, 1, 2));

        if (ret == 0) {
           // The frame object is filled before validation, so callers should use it only when 0 is
           // returned.
           tmsframe.toBean(RevBuff);

           if( (RevBuff[0] == STX )){IsNewPack=0;}
           if((RevBuff[0] == NEWSTX )){ IsNewPack=1;}

           if(IsNewPack==0)
           {
            if(RecvLen > len+5 )
            {
            	RecvLen -= len+5;
               I_TmsUtils.memcpy(rbuf, 0, RevBuff, len+5, RecvLen);
               RecvLen = len+5;
            }

            if(RevBuff[len+3+1]!=ETX)
                   return STATUS_ERROR;
      	  }else {
             if(RecvLen > len+5+8 )
            {
            	RecvLen -= len+5+8;
               I_TmsUtils.memcpy(rbuf, 0, RevBuff, len+5+8, RecvLen);
               RecvLen = len+5+8;
            }

            if(RevBuff[len+5+8-1]!=ETX)
                   return STATUS_ERROR;
           }


           ret = CalcXorSum( I_TmsUtils.subBytes(RevBuff,3) , (len+1));
           if(ret!=0)
                  return STATUS_ERROR;

           I_TmsUtils.memcpy(pktlen,I_TmsUtils.intToBytes(RecvLen));
           return 0;
        }
        return ret;

	}
	
	/**
	 * Sends blkNum FDAT frames of file data starting at offset foff. Pack files serve bytes from
	 * their start address onward, with the length taken from the header record matching PosModel.
	 * Returns 0 when done or on a zero-byte read, and -1 on an error.
	 */
	public int  SendFileData(String fname,String fileDir,int foff,int blkSize,int blkNum, int sndDelayMs, byte[] PosModel) {
        I_TMSFrame tmsfrm = new I_TMSFrame();
        int ret;
        int fileLen ;
        byte[] ConfigureInfo = new byte[113];

        I_TMSDownFileResp pFileData = new I_TMSDownFileResp();
		I_TMSConfigureInfo pConfigureInfo = new I_TMSConfigureInfo();
        long foffB = foff;
		tmsfrm.cmd = TMS_CMD_FDAT;

        I_TmsUtils.strcpy(I_TMSDownFileResp.getFname(), fname);

        String fpath = fileDir;

        try {

            String pFNBeg;
            int L;
            
            int index = fname.lastIndexOf(PATH_SEP_CHAR);
            
            // Only the part after the last '/' is kept, so the file is always read from fileDir.
            if (index > 0) {
                 pFNBeg = fname.substring(index + 1);
            }else {
                pFNBeg = fname;
            }

            fpath = fpath + pFNBeg;

            if (IsPackFile == 1) {

            	FileInputStream fis = new FileInputStream(new File(fpath));
            	
                // Skips the 24-byte MAC header and reads both 56-byte configuration records as one
                // 112-byte block.
                fis.skip(24);

                int ReadLen = fis.read(ConfigureInfo, 0, 112);

                if (ReadLen != 112) {
                	
                	fis.close();
                    return -1;
                }

                pConfigureInfo.toBean(ConfigureInfo);

                // Here the record is chosen by the request's model bytes, not by PosType.
                if (I_TmsUtils.memcmp(I_TmsUtils.subBytes(pConfigureInfo.getVersion(), 1), PosModel, 5) != 0) {
                	pConfigureInfo.toBean(I_TmsUtils.subBytes(ConfigureInfo,56));
                }


                int end = bytesToInt(pConfigureInfo.getEndAddr());
                int start = bytesToInt(pConfigureInfo.getStartAddr());

                L = end - start;
                fileLen = L;
                fis.close();
            }else 
            {
            	fileLen = GetFileLen(fpath);
			}

            if (fileLen == -1) {
                return -1;
            }

            // Each block reopens the file and skips to the current offset, so progress lives only
            // in foff.
            for (int i = 0; i < blkNum; i++) {

                FileInputStream fis = new FileInputStream(new File(fpath));
				int res = 0;



                // Once foff reaches the file length, the remaining iterations send nothing.
                if (foff != fileLen) {

                    if (IsPackFile == 1) {

						int start = bytesToInt(pConfigureInfo.getStartAddr());
                    	fis.skip(foff + start);

                        // Example: fileLen 2500, blkSize 1024 and foff 2048 trim the last pack
                        // block to 452 bytes.
                        if ((fileLen - foff) < blkSize)
                            blkSize = fileLen - foff;

                    }else
					{
						fis.skip(foff);
					}

                    // The read lands in the data buffer that I_TMSDownFileResp exposes through a
                    // static accessor, so pFileData.toBytes() serialises it together with the
                    // length and offset fields set just below.
                    int len = fis.read(I_TMSDownFileResp.getData(), 0, blkSize);

                    if (len == 0) {
                        fis.close();
                        return 0;
                    }

                    I_TmsUtils.memcpy(I_TMSDownFileResp.getDataLen(), intToBytes(len));
					I_TmsUtils.memcpy(I_TMSDownFileResp.getFoff(), intToBytes(foff));
					
					// Copies the 40 header bytes plus len data bytes into the frame; the frame
					// length adds 1 more.
					I_TmsUtils.memcpy(tmsfrm.getData(), pFileData.toBytes(),len+40);

                    foff += len;

                    ret = SendTMSFrame(tmsfrm, (short)(1 + 40 + len));
                    if (ret != 0) {
                    	fis.close();
                    	return -1;
                    }
                }
                
                fis.close();
                
                if (res != 0) {
                    return -1;
                }
            }
        } catch (Exception e) {
        	this.errMsg = "TMS更新失败，发送文件失败";
        	I_Log.writeLog(LOG_TAG , "FILE READ ERROR:" + e.getMessage());
        	I_Log.writeLog(e);
        	return -1;
		}
        return 0;
    }
	
	/**
	 * Frames pTmsfrm with the 0x04 start byte and a big-endian DataLen. It stores the XOR of cmd
	 * and the first DataLen-1 data bytes in data[DataLen-1], appends 8 MAC bytes and ETX, and
	 * sends DataLen+13 bytes.
	 */
	public int SendTMSFrame(I_TMSFrame pTmsfrm, short DataLen) {
        byte[] Mac = new byte[8];

        pTmsfrm.setStx((byte)NEWSTX);

        I_TmsUtils.memcpy(pTmsfrm.getLength(), shortToBytes( DataLen));

        /* MAC */
        int ret = 0;
        byte[] temp = new byte[DataLen + 1];
        
        temp[0] = pTmsfrm.getCmd();
        I_TmsUtils.memcpy(temp,1, pTmsfrm.getData(), 0, DataLen);

        // Example: SREADY with DataLen 1 stores 0x01, the XOR of cmd alone, giving a 14-byte frame
        // that the receive checks accept.
        pTmsfrm.getData()[DataLen - 1] = (byte)CalcXorSum(temp, DataLen);

        I_TmsUtils.memcpy(pTmsfrm.getData(), DataLen, Mac, 0, 8);
        pTmsfrm.getData()[DataLen + 8] = (byte)ETX;

        // TmsSend's result is returned unchanged: 0, 0xFE or 0xFF.
        ret = TmsSend(pTmsfrm.toBytes(), DataLen+13);
        if(ret != 0) {
        	this.errCode = error;	
        }else
        {
        		ret = 0;
        }

        return ret;
    }
	/**
	 * XOR of the first dlen bytes treated as unsigned, in 0..255. Example: 0x05 and 0x03 give
	 * 0x06, and adding 0x06 gives 0.
	 */
	public int CalcXorSum(byte[] pBuf, int dlen)
    {
        int Sum = 0;
        for (int i = 0; i < dlen; i++) {
        	
            Sum ^= pBuf[i] & 0xFF;//按无符号字节处理
        }

        return Sum;
    }
	
	 /**
	  * Sends a bare SEXIT frame whose only data byte is the checksum.
	  */
	 public int SendDLLSExit()
	    {
	        I_TMSFrame tmsfrm = new I_TMSFrame();

	          tmsfrm.cmd = TMS_CMD_SEXIT;

	        SendTMSFrame(tmsfrm, (short) 1 ) ;

	        return 0;
	    }

	/**
	 * Returns 0 after handing the first SendLen bytes to the delegate, or to the socket when no
	 * delegate is set. Returns 0xFE for a length outside 1..2048 or longer than the buffer, and
	 * 0xFF when the write throws.
	 */
	public	int TmsSend(byte[] SendBuf,int SendLen)
    {
        int ret = 0xFE;
        
        if((SendLen > 2048) || (SendLen <= 0) || (SendBuf.length < SendLen))
            ret = 0xFE;
        else 
        {
        	byte[] bs = I_TmsUtils.subBytes(SendBuf, 0, SendLen);

        	try 
        	{
        		if (delegate!=null) {
        			delegate.willSend(bs);//发送数据
				} else {
					blueout.write(bs);
					blueout.flush();
				}
				ret =  0;
        		
        	} catch (Exception e) {
        		e.printStackTrace();

        		this.errMsg = "发送文件失败";
        		I_Log.writeLog(LOG_TAG , this.errMsg);
        		I_Log.writeLog(e);

        		ret = 0xFF;
        		
        		// After a write failure the stream and socket are closed, so later socket-mode
        		// sends and receives cannot succeed.
        		try {
					blueout.close();
					bluesocket.close();
					bluesocket = null ;
				} catch (Exception ee) {
				}
        		
			}
        }
        return ret;
    }

	/**
	 * Polls bluein until a complete frame is in RevBuff, using the same completion rule and
	 * first-chunk 0x04 resync as didReceiveData. It returns 0 with the length in RevLen, 255 when
	 * the timer check fires, or 1 on any Throwable.
	 */
	public int RecvData(byte[] RevBuff,byte[] RevLen,int RxdTimeOutMs)
	{


		int status,TimeId;
		int msgLen = 0;
		status = 0;
		byte[]  RBuf;
		int RLen;

		boolean recvFlag = false;
		
		TimeId = I_TmsUtils.TimerSet_Api();

		try {
			// Clearing the sign bit turns a negative timeout into a large positive one; for
			// example, -1 becomes 0x7FFFFFFF.
			RxdTimeOutMs = (int) (RxdTimeOutMs & 0x7FFFFFFF);

			for (;;){
				RBuf = new byte[2050];

				// A timeout of 0 skips the timer entirely, and the loop then ends only on a frame,
				// a zero-length read or an exception.
				if(RxdTimeOutMs > 0 ){
					if ( I_TmsUtils.TimerCheck_Api (TimeId, RxdTimeOutMs*1000) != 0 ){
						status = 255;
						break;
			        }
				}
			
				int before = bluein.available() ;
		        if ( before > 0 ) {
		        	RLen = before;
		            RLen = bluein.read(RBuf,0,RLen);
		            
		            I_Log.writeLog( "MPOS -> APP RECV LEN:" + RLen,I_TmsUtils.subBytes(RBuf, 0, RLen));
		            
		        	if ( RLen != 0 ) 
		            {
		        		if (!recvFlag) {
							for (int i = 0; i < RLen; i++) {
								if (RBuf[i] == NEWSTX) {
									RBuf = I_TmsUtils.subBytes(RBuf, i);
									RLen -= i;
									break;
								}
							}
						}
		        		
		        		recvFlag = true;

		        		I_TmsUtils.memcpy(RevBuff, msgLen, RBuf, 0, RLen);
		        		msgLen += RLen;

			  				        		
		        		if(msgLen >=3) {
					        int datalen = bytesToShort(I_TmsUtils.subBytes(RevBuff, 1, 2));

					        // The last byte of this read must be ETX, and the length field must
					        // equal msgLen-13.
					        if (RBuf[RLen - 1] == 0x03 && datalen == (msgLen -5 - 8)) {


								I_TmsUtils.memcpy(RevLen, I_TmsUtils.intToBytes(msgLen));

		        				
		        				status = 0;
		        				break;
		        			}
					    }
		            }
		        	else {
		        		 if ( RxdTimeOutMs <= 0 ){
		        			 status = 255;
		        			 break;
		        		 }
					}
		        }


			}
		} catch (Throwable e) {
			
			errMsg="接收数据失败";
			I_Log.writeLog(LOG_TAG, "接收数据失败");
			I_Log.writeLog(e);

			status = 1;
		}
		  
		
		return status;

	}
	
	
	/**
	 * Sends a bare SREADY frame to tell the peer the device is ready; TMS_DownLoad calls it before
	 * its first receive.
	 */
	public int SendDLLReady()
	{
		I_TMSFrame tmsfrm = new I_TMSFrame();

		tmsfrm.cmd = TMS_CMD_SREADY;

		SendTMSFrame(tmsfrm, (short) 1 );

		return 0;
	}
    
    /**
     * Big-endian: 277 becomes {0x01, 0x15}.
     */
    public  byte[] shortToBytes(short data)
    {
        byte[] buf = new byte[2];
        buf[0] = (byte) (data >> 8 & 0xff);
        buf[1] = (byte) (data & 0xff);
        return buf;
    }
    
	 /**
	  * Returns 0 unless exactly two bytes are given; the result is signed, so {0x80, 0x00} gives
	  * -32768.
	  */
	 public  short bytesToShort(byte[] data)
    {
    	 if (data==null || data.length!=2) {
			return 0;
		}else {
			return (short)((data[0]&0xFF)<<8 | (data[1]&0xFF));
		}
    }

	    /**
	     * Big-endian decode of exactly four bytes; any other length or null gives 0.
	     */
	    public  int bytesToInt(byte[] data)
	    {
	    	 if (data==null || data.length!=4) {
				return 0;
			}else {
				return (int)((data[0]&0xFF)<<24 | (data[1]&0xFF)<<16 | (data[2]&0xFF)<<8 | (data[3]&0xFF));
			}
	    }    

    /**
     * Big-endian encode, the inverse of bytesToInt: 0x1000 becomes {0, 0, 0x10, 0}.
     */
    public  byte[] intToBytes(int n)
    {
        byte[] b = new byte[4];

        b[0] =  (byte) (n >> 24 & 0xff);

        b[1] =  (byte) (n >> 16 & 0xff);

        b[2] =  (byte) (n >> 8 & 0xff);

        b[3] =  (byte) (n & 0xff);

        return b;
    } 
}
