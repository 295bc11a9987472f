/*
 * Lets the user replace the logo image by picking a picture from the gallery, cropping it through
 * the system crop activity, previewing it and saving it to Config.IMAGE_AUTO_LOGO_FILE, or by
 * deleting that file to go back to the bundled default. The pending image is held in cameraBitmap.
 * It is filled by the crop result or, where no crop activity exists, by scaling the original.
 * Restoring the default clears it, and confirmSet saves only when it is non-null. Gallery and crop
 * results come back through onActivityResult, keyed by SELECT_IMAGE and CUT_IMAGE, and the
 * isClicked flag lets one button act at a time.
 */
package com.icbc.mpos.core.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.mpos.R;
import com.icbc.mpos.core.Config;
import com.icbc.mpos.util.BitmapUtil;
import com.icbc.mpos.util.CommUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SetLogoActivity extends BaseTransActivity implements
		View.OnClickListener {
	/**
	 * Request codes that onActivityResult switches on: gallery pick first, then crop.
	 */
	private static final int SELECT_IMAGE = 0;
	private static final int CUT_IMAGE = 1;
	private ImageView imageView_logo;
	/**
	 * Image waiting to be saved; null means nothing has been chosen or the default was restored.
	 */
	Bitmap cameraBitmap;
	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setlogo_activity);
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		initLogoImage();
		imageView_logo = (ImageView) findViewById(R.id.imageView_logo);

		TextView titleView = (TextView) findViewById(R.id.titlebar_views);
		titleView.setText("设置LOGO");

		((ImageButton) findViewById(R.id.title_back))
				.setOnClickListener(this);
		((Button) findViewById(R.id.comeinpicture))
				.setOnClickListener(this);
		((Button) findViewById(R.id.sureuse)).setOnClickListener(this);
		((Button) findViewById(R.id.picdefault)).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored entirely, so a dismissed gallery or crop screen leaves the
		// preview and cameraBitmap as they were.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {

			case SELECT_IMAGE:
				// A pick result without a Uri does nothing.
				if (data != null && data.getData() != null) {
					Uri originalUri = data.getData();
					try {
						// This either starts the crop activity or, when none exists, reads and
						// shows the image directly; only the second path can throw.
						startPhotoZoom(originalUri);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT)
								.show();
						e.printStackTrace();
					}

				}

				break;
			case CUT_IMAGE:
				// 这里是图片裁剪返回的结果
				if (data != null) {
					// getImageToView also stores the bitmap in cameraBitmap; if the result has no
					// extras it returns null, the preview is emptied and cameraBitmap keeps its
					// earlier value.
					Bitmap bitmap = getImageToView(data);
					imageView_logo.setImageBitmap(bitmap);
				}

				break;
			}
		}

	}

	/**
	 * 图片裁剪
	 * 
	 * @param uri
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	@SuppressWarnings("deprecation")
	public void startPhotoZoom(Uri uri) throws FileNotFoundException,
			IOException {
		// 构建一个裁剪Intent，隐式的调用系统裁剪功能；不支持裁剪时直接读取原图并缩放
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 5); // 裁剪框比例
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 480); // 输出图片大小
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true); // 裁剪结果以Bitmap放在Extra中返回

		try {
			// The cropped result comes back to onActivityResult under CUT_IMAGE.
			startActivityForResult(intent, CUT_IMAGE);
		} catch (ActivityNotFoundException e) {
			// 在不支持裁剪的系统中会抛出ActivityNotFoundException异常

			ContentResolver cr = getContentResolver();
// Fallback path: the full image is decoded and scaled to the ImageView with BitmapUtil.zoomBitmap,
// and this is what fills cameraBitmap here.
Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
			if (bitmap != null) {

				cameraBitmap = BitmapUtil.zoomBitmap(bitmap, imageView_logo);

				// The decoded original is recycled after scaling; only the scaled result is shown
				// and kept in cameraBitmap.
				bitmap.recycle();

				imageView_logo.setImageBitmap(cameraBitmap);
			}
		}
	}

	/**
	 * 从裁剪结果中取得图片
	 * 
	 * @param data
	 * @return
	 */
	private Bitmap getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The crop activity returns its bitmap as a parcelable under "data", as requested by
			// return-data.
			Bitmap photo = extras.getParcelable("data");
			cameraBitmap = photo;
			return photo;
		}
		return null;
	}

	private void returnDefault() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("是否恢复默认LOGO？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each dialog button, and cancelling the dialog, clears the flag, because
						// onClick leaves it set while the dialog is open.
						isClicked = false;
						// Deleting the saved file restores the default. The preview switches to
						// the bundled drawable, and cameraBitmap is cleared so confirmSet refuses
						// until a new image is chosen.
						File imgFile = new File(Config.IMAGE_AUTO_LOGO_FILE);
						if (imgFile.exists()) {
							imgFile.delete();
						}

						imageView_logo.setImageResource(R.drawable.icbc);
						cameraBitmap = null;
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isClicked = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isClicked = false;
					}
				}).create();
		alertDialog.show();

	}

	/**
	 * 点击“进入图库”按钮方法
	 */
	private void comeInPicture() {
		// The flag stays set while the gallery is open, and onResume clears it when the user comes
		// back.
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, SELECT_IMAGE);
	}

	/**
	 * 保存图片方法
	 */
	private void confirmSet() {
		// With nothing chosen the flag is cleared at once, because no dialog will clear it.
		if (cameraBitmap == null) {
			displayToast("请选择图片!");
			isClicked = false;
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("是否使用新LOGO？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isClicked = false;
							// Success needs saveImage to return true and the file to exist
							// afterwards; if saveImage returns true but no file is found, the
							// failure toast is shown.
							boolean flag = BitmapUtil.saveImage(
									Config.IMAGE_AUTO_LOGO_FILE, cameraBitmap);
							if (flag) {
								if (CommUtil.isFileExists(Config.IMAGE_AUTO_LOGO_FILE)) {
									displayToast("设置Logo成功");
								} else {
									displayToast("设置Logo失败");
								}

							} else {
								displayToast("Logo保存失败");
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isClicked = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							isClicked = false;
						}
					}).create();
			alertDialog.show();

		}
	}

	@Override
	public void onClick(View v) {
		// One button is handled at a time until a dialog button, a cancelled dialog or onResume
		// clears the flag.
		if (!isClicked) {
			isClicked = true;
			switch (v.getId()) {
			case R.id.picdefault:
				returnDefault();
				break;
			case R.id.comeinpicture:
				comeInPicture();
				break;
			case R.id.sureuse:
				confirmSet();
				break;
			case R.id.title_back:
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag after returning from the gallery or crop screens, which leave it set.
		isClicked = false;
	}

}
