/*
 * Lets the user pick one video from the device's media store and returns it to the caller.
 * onCreate builds the views, then setupItemClick calls loadVideos, which starts a background
 * thread that fills videoList and sizes selectedFlags before posting a message to VideoHandler.
 * Only when the handler receives that message, on the thread that created it in onCreate, does it
 * attach VideoAdapter to the grid. allVideos is the same list object as videoList, so grid
 * positions, flags and list indexes stay aligned. A tap records the video, and finishWithSelection
 * either rejects it for length or returns it with result code 5 under the key "video".
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.Video;
import com.torsaren.miaoxiaoguanggao.utils.ImageUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.Glide;

/**
 * 选择视频页面
 */

public class SelectVideoActivity extends Activity {

    GridView gridView;


    ImageView closeButton;
    TextView headerTextView;

    /**
     * Used with screenDensity in VideoAdapter.getView to derive each thumbnail's height.
     */
    int screenWidth;
    float screenDensity;


    /**
     * Same list instance that loadVideos returns, so it is empty until the loading thread has
     * filled it; indexed by the grid position of a tapped cell.
     */
    ArrayList<HashMap<String, String>> allVideos;


    /**
     * Null until the first tap; finishWithSelection reads its first entry and empties it when that
     * video is too long.
     */
    ArrayList<HashMap<String, String>> selectedVideos;


    /**
     * One flag per kept video, assigned by the loading thread once the list is complete; the grid
     * only gets its adapter after this, because the handler message is sent after the assignment.
     */
    boolean[] selectedFlags;

    private String savedPath;
    private VideoHandler handler;
	//视频的集合
	ArrayList<HashMap<String, String>> videoList = new ArrayList<>();

	ArrayList<HashMap<String,Bitmap>> thumbnailList = new ArrayList<>();

    /**
     * Reads videoList directly; VideoHandler attaches it to gridView only after loading finishes.
     */
    private VideoAdapter adapter = new VideoAdapter();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video);

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenDensity = getResources().getDisplayMetrics().density;
		// Created here on the main thread so its messages are handled there; it must exist before
		// setupItemClick starts the thread that posts to it.
		handler =new VideoHandler(this);
        initViews();
        // Starts loading and installs the tap listener, so it depends on gridView from initViews
        // and on handler above and has to run last.
        setupItemClick();
    }

    public void initViews() {
        gridView = (GridView) findViewById(R.id.gv_images);
        closeButton = (ImageView) findViewById(R.id.iv_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectVideoActivity.this.finish();
            }
        });
    }

    /**
     * Checks only the first selected entry, whose duration is stored in whole seconds, so 360
     * means six minutes. For example, "361" shows the toast and clears the selection so the next
     * tap starts over, while "360" returns the video.
     */
    public void finishWithSelection() {
       if (Integer.parseInt(selectedVideos.get(0).get("duration")) > 360) {
           ToastUtil.show(getApplicationContext(), "请上传6分钟以内的视频");
           selectedVideos.clear();
       } else {
           Intent intent = new Intent();

           Bundle bundle = new Bundle();
           Video video = new Video();
           // Wraps the selection list in a Video entity so it can travel in the result bundle as a
           // Serializable.
           video.setmSelectVideos(selectedVideos);
           bundle.putSerializable("video", video);

           intent.putExtras(bundle);
           // The caller has to check for result code 5 to receive the video.
           SelectVideoActivity.this.setResult(5, intent);
           SelectVideoActivity.this.finish();
       }
    }

    /**
     * Loading starts before the listener exists, so allVideos holds the shared list while it is
     * still being filled.
     */
    public void setupItemClick() {
        allVideos = loadVideos();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps while one video is already chosen are ignored. A null or empty selection,
                // whether from the first tap or after a too-long video was cleared, takes the else
                // branch and starts a fresh one-item list.
                if (selectedVideos != null && selectedVideos.size() > 0) {
                    if (selectedVideos.size() == 1) {
                        return;
                    } else {
                        boolean isExist = false;
                        for (int j = 0; j < selectedVideos.size(); j++) {
                            if (selectedVideos.get(j).get("image_path") ==
                                    allVideos.get(position).get("image_path")) {
                                selectedVideos.remove(j);
                                isExist = true;
                                break;
                            }
                        }
                        if (isExist) {
                            selectedFlags[position] = false;
                        } else {
                            selectedVideos.add(allVideos.get(position));
                            selectedFlags[position] = true;
                        }
                    }

                } else {
                    selectedVideos = new ArrayList<>();
                    selectedVideos.add(allVideos.get(position));
                    selectedFlags[position] = true;
                }
                // Runs after every tap that passes the early return, so a single tap is enough to
                // return a video.
                finishWithSelection();
            }
        });
    }

    public void logSelectionSize() {
        if (selectedVideos.size() > 0) {
            Log.i("size", "" + selectedVideos.size());
        }
        if (selectedVideos.size() == 0) {
            Log.i("size", "" + selectedVideos.size());
        }
    }



    /**
     * Returns videoList at once, before the thread has added anything. Callers get the live list,
     * which is filled asynchronously and is displayed only after VideoHandler's message.
     */
    public ArrayList<HashMap<String, String>> loadVideos() {
        final Thread thread =new Thread() {
			@Override
			public void run() {
				MediaMetadataRetriever mMetadata = new MediaMetadataRetriever();
				// Both branches run the same query, newest first by DATE_TAKEN; they differ only
				// in how video_path is derived.
				if (isAndroid7OrAbove()) {
					//android7.0或以上；使用content://....；而不是file://.
					Cursor videoCursor = getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA,
									MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
									MediaStore.Video.VideoColumns.DURATION,
									MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC ");
					if (videoCursor != null) {

						while (videoCursor.moveToNext()) {
							String path = videoCursor.getString(1);
							File f = new File(path);
							long time = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
							Log.i("time", "" + videoCursor.getString(3));
							// Rows whose file is missing or zero bytes are dropped, so list
							// indexes need not match cursor positions.
							if (!f.exists() || f.length() == 0) continue;
							HashMap<String, String> temp = new HashMap<String, String>();
							temp.put("image_id", videoCursor.getString(0));
							temp.put("bucket_name", videoCursor.getString(2));
							// Column 4 repeats the DATA column, so "thumb" holds the video file's
							// own path, which getView hands to Glide as the image source.
							temp.put("thumb", videoCursor.getString(4));
							// Milliseconds become whole seconds by integer division; for example,
							// 125900 ms is stored as "125", which finishWithSelection compares
							// against 360.
							temp.put("duration", String.valueOf(time / 1000));
							// On Android 7 or above, the file is wrapped in a content URI through
							// this app's FileProvider authority and converted back to a path by
							// ImageUtils.
							temp.put("video_path", ImageUtils.getFPUriToPath(SelectVideoActivity.this, FileProvider.getUriForFile(SelectVideoActivity.this,
									"com.torsaren.miaoxiaoguanggao.fileprovider", f)));
							videoList.add(temp);
						}
						videoCursor.close();
					}
				} else {
					Cursor videoCursor = getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA,
									MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
									MediaStore.Video.VideoColumns.DURATION,
									MediaStore.Video.Media.DATA}, null, null,
							MediaStore.Video.Media.DATE_TAKEN + " DESC ");
					if (videoCursor != null) {
						Log.i("startTime", ""+System.currentTimeMillis());
						while (videoCursor.moveToNext()) {
							String path = videoCursor.getString(1);
							File f = new File(path);
							long time = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
							Log.i("thumb", videoCursor.getString(4));
							if (!f.exists() || f.length() == 0) continue;
							HashMap<String, String> temp = new HashMap<String, String>();
							temp.put("image_id", videoCursor.getString(0));
							// Below Android 7, the raw DATA path is stored as video_path.
							temp.put("video_path", videoCursor.getString(1));
							temp.put("bucket_name", videoCursor.getString(2));
							temp.put("duration", String.valueOf(time / 1000));
							temp.put("thumb", videoCursor.getString(4));
							videoList.add(temp);

						}
						Log.i("endTime", ""+System.currentTimeMillis());
						videoCursor.close();
					}
				}
				// Sized after the loop, so there is exactly one flag per kept video.
				selectedFlags = new boolean[videoList.size()];
				Log.i("sizenima", videoList.toString());
				// VideoHandler acts only on arg1 = 1, and the message is sent only after the list
				// and flags are complete.
				Message message = new Message();
				message.arg1 = 1;
				handler.sendMessage(message);

			}
		};
		thread.start();

        return videoList;
    }

	/**
	 * 判断系统是否为Android 7.0或以上
	 */
	public static boolean isAndroid7OrAbove(){
		// True from API level 24 (Android 7.0) upward.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}



    /**
     * Backs the grid with videoList and gives every cell the same computed image height.
     */
    class VideoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return videoList.size();
        }

        @Override
        public Object getItem(int position) {
            return videoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A freshly inflated view keeps the layout's default visibility for the selection
            // mark; only recycled views are updated from selectedFlags.
            if (convertView == null) {

                convertView = View.inflate(SelectVideoActivity.this, R.layout.video_select, null);

            } else {
                ImageView iv_select = (ImageView) convertView.findViewById(R.id.iv_select);

                if (selectedFlags[position]) {
                    iv_select.setVisibility(View.VISIBLE);
                } else {
                    iv_select.setVisibility(View.GONE);
                }
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_upload_image);
            TextView tv_time= (TextView) convertView.findViewById(R.id.tv_time);

            Glide.with(getApplicationContext()).load(videoList.get(position).get("thumb"))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imageView);
            tv_time.setText(videoList.get(position).get("duration"));

            // Cell height is a quarter of the screen width minus 15 dp; for example, 1080 px at
            // density 3 gives (1080 - 45) / 4 = 258 px.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

            int gridWidth = screenWidth - (int) (15 * screenDensity);
            int cellHeight = gridWidth / 4;
            layoutParams.height = cellHeight;
            return convertView;
        }
    }

	/**
	 * 视频在线程中加载完成后设置适配器
	 */
	public static class VideoHandler extends Handler{
		/**
		 * Weak reference, so a pending message does not keep a finished activity alive;
		 * handleMessage checks for null.
		 */
		WeakReference<SelectVideoActivity> activityRef;

		public VideoHandler(SelectVideoActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SelectVideoActivity activity = activityRef.get();
			// Ignores any other message, and does nothing if the activity has already been
			// collected.
			if (msg.arg1 == 1 && activity != null) {
				activity.gridView.setAdapter(activity.adapter);
			}
		}
	}
}
