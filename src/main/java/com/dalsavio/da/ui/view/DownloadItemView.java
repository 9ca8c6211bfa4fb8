/*
 * Renders one row of a download list: a thumbnail, the size, the name, a part-progress bar, the
 * speed and remaining time or a finish/failure tip, and an action button, all chosen by the item's
 * integer status. bindItem fills the row from a DownloadItem and chains observers, so the
 * DownloadTransaction notifies the item and the item notifies this view. onDownloadChanged then
 * asks the adapter to refresh, which rebinds the rows. For status 10 the row measures speed and
 * remaining time on every bind, from the bytes on disk and the transaction's start time. Child
 * views come from onFinishInflate, which must have run before bindItem.
 */
package com.dalsavio.da.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.data.adapter.DownloadCursorAdapter;
import com.dalsavio.app.data.download.AbstractTask;
import com.dalsavio.app.data.download.DownloadObserver;
import com.dalsavio.app.data.download.DownloadSpeedText;
import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.da.data.file.FileTypes;
import com.dalsavio.da.data.model.DownloadItem;
import com.dalsavio.app.ui.view.dialog.PersistDownloadDialog;
import com.dalsavio.da.util.DownloadUtils;

import java.text.DecimalFormat;

public class DownloadItemView extends RelativeLayout implements DownloadObserver {
    private TextView topBorder;
    private TextView bottomBorder;
    private LeftSlideItemView contentLayout;
    private ImageView thumbView;
    private TextView sizeView;
    private TextView fileNameView;
    private DownloadProgress progressBar;
    private TextView speedView;
    private TextView timeNeedView;
    private RelativeLayout speedLayout;
    private TextView finishedTipView;
    private TextView statusView;
    private CheckBox checkBox;

    private Context context;
    private boolean batchMode;
    private boolean selected;
    /**
     * Filled by createSpeedText for status 10 and read by getNeededTimeTip right afterwards.
     */
    private long totalSize;
    private long downloadedSize;
    private double speed;

    /**
     * Set through setDownloadStatus and used only in the observer key in bindItem; the status
     * shown comes from the item instead.
     */
    private int status;

    private CursorAdapter adapter;
    private DownloadItem item;

    public DownloadItemView(Context context) {
        super(context);
        this.context = context;
    }

    public DownloadItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 根据当前下载状态，返回该下载应当显示何种按钮
     */
    private int getStatusStringRes(int downloadStatus){
        // Any status outside the five listed keeps 0, which bindItem treats as no button; for 7381
        // the label depends on whether the saved file is still on disk.
        int rid = 0;
        switch (downloadStatus){
            case 10:
                rid = R.string.download_pause;
                break;
            case 91:
            case 820:
                rid = R.string.download_start;
                break;
            case 7381:
                rid = isFileOpenable() ? R.string.download_open : R.string.redownload;
                break;
            case 1:
                rid = R.string.download_wait;
                break;
        }
        return rid;
    }

    /**
     * 计算时间格式为00:00:00
     */
    private String formatTime(long second){
        // Formats as HH:MM:SS with two digits per field (hours take more from 100 on), e.g.
        // 3725 s gives 01:02:05. Negative input gives the unknown-time text.
        String result = "";

        if (second < 0){
            result = context.getString(R.string.download_time_unknown_tip);
        }
        else {
            long remain = second % 60;
            long min = second / 60 % 60;
            long hour = second / 3600;
            result = ""+hour/10 + hour%10 + ":" + min/10 + min%10 + ":" + remain/10 + remain%10;
        }

        return result;
    }

    /**
     * 检测下载文件是否存在
     * @return true:file exists ; false:file removed
     */
    private boolean isFileOpenable(){
        // Looks up the transaction by the item's id and checks its save path; no item, no
        // transaction or a missing file all give false.
        if (item != null) {
            DownloadTransaction transaction = DownloadTransaction.findById(item.getId());
            if (transaction != null) {
                return DownloadUtils.fileExists(transaction.getSavePath());
            }
        }
        return false;
    }

    private int getThumbnailRes(int fileType, int fileSubType){
        // Any type not listed, including 0, gets the unknown thumbnail; sub types only matter for
        // types 2 and 6.
        switch(fileType){
            case 1:
                return R.drawable.archives_thumbnail;
            case 2:
                if (fileSubType == FileTypes.getSubTypeCode("exe")) {
                    return R.drawable.exe_thumbnail;
                }
                if (fileSubType == FileTypes.getSubTypeCode("apk")) {
                    return R.drawable.apk_thumbnail;
                }
                // other sub types of this group fall through to the video thumbnail
            case 3:
                return R.drawable.video_thumbnail;
            case 4:
                return R.drawable.music_thumbnail;
            case 5:
                return R.drawable.image_thumbnail;
            case 6:
                return fileSubType == FileTypes.getSubTypeCode("pdf") ? R.drawable.pdf_thumbnail : R.drawable.file_thumbnail;
            case 7:
                return R.drawable.others_thumbnail;
            default:
                return R.drawable.unknown_thumbnail;
        }
    }

    /**
     * 更新状态栏显示文字
     * @param status 下载状态
     */
    private void updateStatusViews(int status){
        // Built first for every status because, for 10, it also fills speed, totalSize and
        // downloadedSize, which getNeededTimeTip reads below.
        DownloadSpeedText speedText = createSpeedText(status);

        // Statuses 1, 91, 820 and 10 show the bar and the speed line; 7381, 66430 and 0 hide them
        // and show the tip view instead; any other status leaves the views as they were.
        switch (status) {
            case 1:
                if (progressBar != null) {
                    progressBar.setVisibility(VISIBLE);
                }
                speedLayout.setVisibility(VISIBLE);
                finishedTipView.setVisibility(GONE);

                speedView.setText(speedText.getSpeedText() + speedText.getUnitText());
                timeNeedView.setText(context.getString(R.string.download_wait));
                break;
            case 91:
            case 820: {
                if (progressBar != null) {
                    progressBar.setVisibility(VISIBLE);
                }
                speedLayout.setVisibility(VISIBLE);
                finishedTipView.setVisibility(GONE);

                speedView.setText(speedText.getSpeedText() + speedText.getUnitText());
                timeNeedView.setText(context.getString(R.string.download_paused));
            }
            break;
            case 7381: {
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                speedLayout.setVisibility(GONE);
                finishedTipView.setVisibility(VISIBLE);

                // This text is replaced just below by the finished or file-removed text, chosen by
                // whether the saved file exists.
                finishedTipView.setText(R.string.file_name_fetch);
                finishedTipView.setBackgroundResource(R.drawable.finished_tip_bg);
                finishedTipView.setTextColor(getResources().getColor(R.color.download_speed_tv_color));
                if (isFileOpenable())
                    finishedTipView.setText(context.getString(R.string.download_time_finished));
                else
                    finishedTipView.setText(context.getString(R.string.file_removed));
            }
            break;
            case 10: {
                speedView.setText(speedText.getSpeedText() + speedText.getUnitText());
                if (progressBar != null) {
                    progressBar.setVisibility(VISIBLE);
                }
                speedLayout.setVisibility(VISIBLE);
                finishedTipView.setVisibility(GONE);
                // Only 10 shows a remaining time; the other speed states show a fixed wait or
                // paused text.
                timeNeedView.setText(getNeededTimeTip());
            }
            break;
            case 66430: {
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                speedLayout.setVisibility(GONE);
                finishedTipView.setVisibility(VISIBLE);

                finishedTipView.setText(R.string.task_failed);
                finishedTipView.setBackgroundResource(R.drawable.failed_tip_bg);
                finishedTipView.setTextColor(getResources().getColor(R.color.download_fialed_tip_color));
            }
            break;
            case 0:
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                speedLayout.setVisibility(GONE);
                finishedTipView.setVisibility(VISIBLE);

                finishedTipView.setText(R.string.file_name_fetch);
                finishedTipView.setBackgroundResource(R.drawable.finished_tip_bg);
                finishedTipView.setTextColor(getResources().getColor(R.color.download_speed_tv_color));
                break;
        }
    }

    private DownloadSpeedText createSpeedText(int status){
        DownloadSpeedText resultText;

        // The default for every status other than 10, and for 10 when no transaction is found: the
        // no-speed text with the byte unit.
        resultText = new DownloadSpeedText(context).setSpeedText(context.getString(R.string.no_download_speed))
                                                   .setUnitText(context.getString(R.string.speed_b_unit));

        // Any status other than 10 resets the stored progress on the transaction instead of
        // measuring.
        if (status != 10){
            DownloadTransaction transaction = DownloadTransaction.findById(item.getId());
            if (transaction != null) {
                transaction.resetProgress();
            }
        } else if (item != null) {
            int transactionId = item.getId();

            // 获取当前已下载的大小
            downloadedSize = DownloadUtils.getDownloadedBytes(context, transactionId);
            DownloadTransaction transaction = DownloadTransaction.findById(transactionId);
            if (transaction != null){
                // Elapsed milliseconds since the transaction's recorded start time.
                long duration = (System.currentTimeMillis() - transaction.getStartTime());

                // 下载了多少 byte
                long downloadedByte = downloadedSize - transaction.getDownloadedBytes();
                totalSize = transaction.getTotalSize();

                // Long arithmetic, so the speed is whole bytes per second, e.g. 2,000,000 bytes in
                // 4000 ms gives 500,000. No time elapsed yet gives no speed.
                speed = duration > 0 ? downloadedByte * 1000 / duration : 0;

                // The speed is stored on the transaction and read back, so the shown value is
                // whatever getProgress returns for it.
                transaction.setProgress(speed);
                double transSpeed = transaction.getProgress();

                resultText = new DownloadSpeedText(context);
                // The no-speed string also serves as the DecimalFormat pattern for every scaled
                // value.
                DecimalFormat df = new DecimalFormat(context.getString(R.string.no_download_speed));
                // Each band ends at 1000 of the next unit, so the shown number stays below 1000:
                // e.g. 500,000 B/s falls in the k band and is shown as 500,000 / 1024 ≈ 488.28
                // before the pattern rounds it, while 999 B/s is shown raw in bytes.
                if (transSpeed > 0 && transSpeed < 1000){
                    resultText.setSpeedText("" + transSpeed).setUnitText(context.getString(R.string.speed_b_unit));
                } else if (transSpeed >= 1000 && transSpeed < 1024 * 1000) {
                    resultText.setSpeedText(df.format(transSpeed / 1024)).setUnitText(context.getString(R.string.speed_k_unit));
                } else if (transSpeed >= 1024 * 1000 && transSpeed < 1024 * 1024 * 1000) {
                    resultText.setSpeedText(df.format(transSpeed / (1024 * 1024))).setUnitText(context.getString(R.string.speed_m_unit));
                } else if (transSpeed >= 1024 * 1024 * 1000 && transSpeed < 1024 * 1024 * 1024 * 1000L) {
                    resultText.setSpeedText(df.format(transSpeed / (1024 * 1024 * 1024))).setUnitText(context.getString(R.string.speed_g_unit));
                } else if (transSpeed >= 1024 * 1024 * 1024 * 1000L && transSpeed < 1024 * 1024 * 1024 * 1024 * 1000L) {
                    resultText.setSpeedText(df.format(transSpeed / (1024 * 1024 * 1024 * 1024))).setUnitText(context.getString(R.string.speed_t_unit));
                } else if (transSpeed >= 1024 * 1024 * 1024 * 1024 * 1000L && transSpeed < 1024 * 1024 * 1024 * 1024 * 1024f) {
                    resultText.setSpeedText(df.format(transSpeed / (1024 * 1024 * 1024 * 1024 * 1024))).setUnitText(context.getString(R.string.speed_p_unit));
                }
            }
        }

        return resultText;
    }

    private String getNeededTimeTip(){
        String ret;
        // Zero or negative speed gives the unknown-time text instead of a division.
        if (speed <= 0){
            ret = context.getString(R.string.download_time_unknown_tip);
        } else {
            // Example: 3,000,000 bytes in total with 1,000,000 downloaded, at 500,000 B/s, leaves
            // 4 s, shown as 00:00:04 inside the time-needed text.
            long remainSize = totalSize - downloadedSize;
            double secondNeed = remainSize / speed;
            ret = context.getString(R.string.download_time_need_tip, formatTime((long) secondNeed));
        }
        return ret;
    }

    private String getReferenceFilePath(){
        // Returns the saved file's path, or null when there is no item or no transaction.
        if (item != null){
            DownloadTransaction transaction = DownloadTransaction.findById(item.getId());
            if (transaction != null){
                return transaction.getSavePath();
            }
        }
        return null;
    }

    public void setBorderVisibility(int border, int visibility){
        // Border 0 is the top one and 1 the bottom one; other values and missing views are
        // ignored.
        switch (border){
            case 0:
                if (topBorder != null){
                    topBorder.setVisibility(visibility);
                }
                break;
            case 1:
                if (bottomBorder != null){
                    bottomBorder.setVisibility(visibility);
                }
                break;
        }
    }

    @Override
    public void onDownloadChanged(AbstractTask task, int what, int status, int reason, String message) {
        // Only events whose what equals this row's item id count; this requires bindItem to have
        // set an item.
        boolean shouldNotify = what == item.getId();

        // Hidden rows skip the refresh; the adapter is cast to DownloadCursorAdapter, so only that
        // type should be passed to setAdapter.
        if (shouldNotify && getVisibility() == View.VISIBLE){
            if (adapter != null) {
                ((DownloadCursorAdapter)adapter).refresh();
            }
        }
    }

    public void bindItem(DownloadItem item, boolean batchMode){
        // batchMode is stored even when item is null, though nothing else is updated then.
        this.batchMode = batchMode;

        if (item == null){
            return;
        }

        this.item = item;

        // The key uses the status field set through setDownloadStatus, not the item status, which
        // is read further down into a local of the same name.
        String key = this.item.getId() + DownloadUtils.SEPARATOR + status;
        // Removed and re-added under the same key, so a recycled row re-registers with its new
        // item; the transaction then reports to the item, which notifies this view.
        this.item.removeObserver(this, key);
        this.item.addObserver(this, key);

        DownloadTransaction transaction = DownloadTransaction.findById(this.item.getId());
        if (transaction != null){
            transaction.removeObserver(this.item, key);
            transaction.addObserver(this.item, key);
        }
        
        
        /****************** 下载文件缩略图 ******************/
        if (thumbView != null){
            // A file type of 0 means the thumbnail comes from the file name, or from the last URI
            // segment when there is no name.
            if (this.item.getFileType() != 0){
                thumbView.setImageResource(getThumbnailRes(this.item.getFileType(), this.item.getFileSubType()));
            }else{
                String fileName = this.item.getFileName();

                if (fileName == null){
                    String uri = this.item.getUri().toString();
                    if (uri != null){
                        fileName = uri.substring(uri.lastIndexOf("/") + 1);
                    }
                }
                if (fileName != null){
                    // Keeps the text after the last dot, e.g. movie.part.mp4 gives mp4; a name
                    // without a dot is looked up whole.
                    String[] parts = fileName.split("\\.");
                    int lenght = parts.length;
                    if (parts != null && lenght > 1){
                        fileName = parts[lenght - 1];
                    }

                    int fileType = FileTypes.getTypeCode(fileName);
                    int fileSubType = FileTypes.getSubTypeCode(fileName);
                    thumbView.setImageResource(getThumbnailRes(fileType, fileSubType));
                }
            }
        }

        // Shadows the status field; from here on, status is the item's own.
        int status = this.item.getStatus();
        
        /****************** 下载文件大小 ******************/
        if (sizeView != null){
            // 66430 and 0 show fixed texts instead of a size.
            if (status == 66430){
                sizeView.setText(R.string.unknown);
            } else if (status == 0){
                sizeView.setText(R.string.size_unknown);
            } else {
                sizeView.setText(DownloadUtils.formatSize(context, this.item.getTotalSize()));
            }
        }

        /****************** 文件名称 ******************/
        if (fileNameView != null){
            // Only these two statuses fall back to the last URI segment when the item has no name.
            if (status == 66430 || status == 0){
                String fileName = this.item.getFileName();
                if (fileName != null){
                    fileNameView.setText(fileName);
                } else {
                    String uri = this.item.getUri().toString();
                    fileNameView.setText(uri.substring(uri.lastIndexOf("/") + 1));
                }
            } else {
                fileNameView.setText(this.item.getFileName());
            }
        }

        if (progressBar != null){
            progressBar.setPartProgressList(this.item.getPartProgressList());
        }

        /****************** 重置下载速度布局 ******************/
        if (speedLayout == null){
            speedLayout = (RelativeLayout)findViewById(R.id.download_speed_rl);
        }
        if (finishedTipView == null){
            finishedTipView = (TextView) findViewById(R.id.download_finished_tip_tv);
        }

        /****************** 更新下载行侧滑功能 ******************/
        contentLayout.setBatchMode(this.batchMode);

        if (statusView != null) {
            /****************** 更新按钮文字 ******************/
            int statusRid = getStatusStringRes(status);
            // The button shows only outside batch mode and for a status that has a label.
            if (statusRid > 0 && !this.batchMode) {
                statusView.setVisibility(VISIBLE);
                statusView.setText(statusRid);

                if (this.batchMode) {
                    statusView.setClickable(false);
                    statusView.setEnabled(false);
                } else {
                    statusView.setClickable(true);
                    statusView.setEnabled(true);
                }
            } else {
                statusView.setVisibility(GONE);
            }
            
            /****************** 重置按钮颜色 ******************/
            switch (status){
                // Status 1 gets the tip style and is not clickable; every other status gets the
                // button style and is clickable, overriding what was set above.
                case 1:
                    statusView.setBackgroundResource(R.drawable.finished_tip_bg);
                    statusView.setTextColor(getResources().getColor(R.color.download_speed_tv_color));
                    statusView.setClickable(false);
                    break;
                default:
                    statusView.setTextColor(context.getResources().getColor(R.color.download_status_border_color));
                    statusView.setBackgroundResource(R.drawable.download_status_btn_bg);
                    statusView.setClickable(true);
                    break;
            }
        }

        /****************** 重置下载状态相关 ******************/
        updateStatusViews(this.item.getStatus());
    }

    public boolean getSelected(){
        return selected;
    }

    @Override
    protected void onFinishInflate() {
        // Runs once after inflation, and every child view that bindItem and updateStatusViews use
        // is looked up here.
        topBorder = (TextView)findViewById(R.id.download_item_top_border);
        bottomBorder = (TextView)findViewById(R.id.download_item_bottom_border);
        contentLayout = (LeftSlideItemView)findViewById(R.id.download_content_rl);
        thumbView = (ImageView)findViewById(R.id.download_thumb_iv);
        sizeView = (TextView)findViewById(R.id.download_size_tv);
        fileNameView = (TextView)findViewById(R.id.download_fn_tv);
        progressBar = (DownloadProgress)findViewById(R.id.download_pro);
        speedView = (TextView)findViewById(R.id.download_speed_tv);
        timeNeedView = (TextView)findViewById(R.id.download_timeneed_tv);
        speedLayout = (RelativeLayout)findViewById(R.id.download_speed_rl);
        finishedTipView = (TextView) findViewById(R.id.download_finished_tip_tv);
        statusView = (TextView)findViewById(R.id.download_status_tv);
        // Click action by status: 0, 91 and 820 start the download, asking first when in that
        // environment without Wi-Fi; 10 forces a pause; 7381 opens the file or downloads again.
        // The cast requires the view's context to be an AppCompatActivity.
        statusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item != null) {
                    DownloadTransaction transaction = DownloadTransaction.findById(item.getId());
                    if (transaction != null) {
                        // Uses the item's status at click time, not the one at bind time.
                        switch(item.getStatus()){
                            case 0:
                            case 91:
                            case 820:
                                if (DownloadUtils.isDownloadInEnvironment(context)
                                        && !DownloadUtils.isWifiConnected(context)){
                                    PersistDownloadDialog persistDialog = new PersistDownloadDialog();
                                    persistDialog.setDownloadTask(transaction);
                                    persistDialog.show(((android.support.v7.app.AppCompatActivity)context).getSupportFragmentManager(), "persist download");
                                } else {
                                    transaction.commit();
                                }
                                break;
                            case 10:
                                // Marks the stop as forced before pausing.
                                transaction.setForceStopped(true);
                                transaction.autoPause();
                                break;
                            case 7381:
                                if (isFileOpenable()) {
                                    DownloadUtils.openDownloadedFile(context, transaction);
                                } else {
                                    if (transaction != null)
                                        transaction.commit();
                                }
                                break;
                        }
                    }
                }
            }
        });
        // The checkbox only mirrors setSelected; the selected flag itself lives in this view.
        checkBox = (CheckBox)findViewById(R.id.download_cb);
    }

    public void setAdapter(CursorAdapter adapter){
        this.adapter = adapter;
    }

    public void setDownloadStatus(int status){
        // Takes effect on the next bindItem, where it becomes part of the observer key.
        this.status = status;
    }

    @Override
    public void setSelected(boolean selected){
        // The flag is kept even when no checkbox exists, so getSelected still reports it.
        this.selected = selected;
        if (checkBox != null){
            checkBox.setChecked(selected);
        }
    }
}
