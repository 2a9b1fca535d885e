/*
 * Runs a queue of file downloads through Android's DownloadManager, keeping at most a set number
 * of downloads active while tracking overall bytes, average speed, a status and an error text.
 * AddDownload records each task by url with status nul. refreshConcurrent promotes nul tasks
 * through move2Tasking, which enqueues a request whose description holds the task's JSON config
 * and maps the download id back to the url. Completions arrive through downloadCompleted or a
 * one-second timer calling taskComplete(-1); these rename the cache file, mark the task done or
 * failed, then refresh bytes, concurrency and status in that order. Setup must run first, and the
 * synchronized methods serialize the timer thread with callers.
 */
package com.zenlelix.bgdownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zenlelix.t3game.GamePlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Implementing the completion callback lets system completion events reach taskComplete with a
 * concrete download id instead of waiting for the timer scan.
 */
public class BackgroundDownload implements  CompletionReceiver.Callback {
    private static final String LOG_TAG = "BGDownloader";
    /**
     * This cap is read only by refreshConcurrent when it decides how many nul tasks to enqueue.
     */
    public int GetConcurrentCount() {
        return concurrentCount;
    }

    /**
     * A new cap only takes effect at the next refreshConcurrent, and lowering it never stops
     * downloads already running, because refreshConcurrent only adds tasks.
     */
    public void SetConcurrentCount(int concurrentCount) throws Exception {
        if(concurrentCount<=0)
        {
            throw new Exception("concurrentCount need > 0");
        }
        this.concurrentCount = concurrentCount;
    }
    /**
     * Returns the numeric policy, 0 to 3, that new tasks are stamped with in their config.
     */
    public int GetDownloadPolicy()
    {
        return policy.value;
    }

    /**
     * Used to look up the download service and, in isForeground, cast to the activity that reports
     * foreground state.
     */
    private Context ctx;
    /**
     * Every message reaches the logger through onLog or onError with a "BGDownloader:" prefix;
     * onWarning output goes to logcat only.
     */
    public interface DownloadLogger
    {
        /**
         * DownloadManager log,include info,warn,error,etc...
         * @param msg   log msg
         */
        void onLog(String msg);
        /**
         * DownloadManager error log,may included in onLog,you can filter this log with LOG_TAG
         * @param errMsg error msg
         */
        void onError(String errMsg);
    }
    /// 任务配置信息，在发送给DownloadManager时，会转化为Json字符串
    static class DownloadConfig
    {
        public  DownloadConfig(String url,String dest,long totalBytes,int policy)
        {
            this.url=url;
            this.dest=dest;
            this.totalBytes=totalBytes;
            this.destCache =ToCacheFilePath(dest);
            this.policy=policy;
        }
        /**
         * optString yields "" and optLong/optInt yield 0 for absent keys, so only text that is not
         * a JSON object makes this return null. The stored destCache key is never read; it is
         * recomputed from dest by the constructor.
         */
        public static DownloadConfig CreateFromJson(String json)
        {
            String url,dest;
            long totalBytes;
            int policy;
            try
            {
                JSONObject object=new JSONObject(json);
                url=object.optString("url");
                totalBytes=object.optLong("totalBytes");
                dest=object.optString("dest");
                policy=object.optInt("policy");
            }
            catch (Exception e)
            {
                // Logged straight to logcat, so a DownloadLogger never sees parse failures
                // reported here.
                Log.e(LOG_TAG,String.format("CreateFromJson: parse json err(%1$s)",json));
                return null;
            }
            return new DownloadConfig(url,dest,totalBytes,policy);
        }

        /**
         *
         * @param cfg
         * @return json字符串，出错返回空字符串（""）
         */
        public static String ToJson(DownloadConfig cfg)
        {
            // An empty result becomes the request description, and load later removes any manager
            // entry whose description is empty.
            String json="";
            try
            {
                JSONObject object=new JSONObject();
                object.put("url",cfg.url);
                object.put("totalBytes",cfg.totalBytes);
                object.put("dest",cfg.dest);
                object.put("destCache",cfg.destCache);
                object.put("policy",cfg.policy);
                json=object.toString();
            }
            catch (Exception ex)
            {
                Log.v(LOG_TAG,String.format("ToJson: create json err(%1$s)",cfg.url));
            }
            return json;
        }
        /**
         * 把缓存文件更名为正式文件，即下载完成
         * @param cfg
         * @return
         */
        public static boolean MoveFile(DownloadConfig cfg)
        {
            File cache=new File(uriPath2Path(cfg.destCache));
            File dest=new File(uriPath2Path(cfg.dest));
            //moveto
            return cache.exists() ? cache.renameTo(dest) : false;
        }

        /**
         * The url doubles as the task key in taskMap and statusMap, so two tasks can't share a url
         * even with different destinations.
         */
        public String url;
        public String dest;
        public String destCache;//目标文件缓存路径，当这个文件下载完成后再修改为正式文件名
        /**
         * Declared size from the caller, summed into the overall total that progress divides by;
         * it is not checked against what the server actually sends.
         */
        public long totalBytes;
        /**
         * 下载策略，见DownloadPolicy
         */
        public int policy;
    };
    /**
     * Suffix that marks an unfinished download; only a successful rename drops it.
     */
    private static final String PostFix = "_cache.t3";
    public static String ToCacheFilePath(String dest)
    {
        return dest+ PostFix;
    }

    private static String uriPath2Path(String uriPath)
    {
        return uriPath.replace("file://","");
    }
    CompletionReceiver receiver = new CompletionReceiver();

    /**
     * The numeric value is written into each task's JSON and compared in SetDownloadPolicy;
     * move2Tasking maps it to the metered and roaming flags.
     */
    enum DownloadPolicy
    {

        Default(0){ @Override public String toString(){return "Default";}},//默认，与UnrestrictedOnly相同
        UnrestrictedOnly(1){ @Override public String toString(){return "UnrestrictedOnly";}},//不允许计费网络，允许漫游
        AllowMetered(2){ @Override public String toString(){return "AllowMetered";}},//允许计费网络，不允许漫游
        AlwaysAllow(3){ @Override public String toString(){return "AlwaysAllow";}};//允许计费网络及漫游


        private final int value;
        DownloadPolicy(int value) {
            this.value = value;
        }
        /**
         * Overloads the generated valueOf(String); any number outside 0..3 returns null.
         */
        public static DownloadPolicy valueOf(int value) {
            switch (value) {
                case 0:
                    return Default;
                case 1:
                    return UnrestrictedOnly;
                case 2:
                    return AllowMetered;
                case 3:
                    return AlwaysAllow;
            }
            return null;
        }

    }

    /**
     * The numeric value is what GetStatus exposes. Clearing is set only inside Clear, and the
     * refresh methods and taskComplete skip their work while it holds.
     */
    enum DownloadStatus {
        Ready(0){ @Override public String toString(){return "Ready";}},
        Downloading(1){ @Override public String toString(){return "Downloading";}},
        Clearing(2){ @Override public String toString(){return "Clearing";}},
        Failed(3){ @Override public String toString(){return "Failed";}},
        Done(4){ @Override public String toString(){return "Done";}},

        ;
        private final int value;

        DownloadStatus(int value) {
            this.value = value;
        }

        /**
         * Returns null for numbers outside 0..4.
         */
        public static DownloadStatus valueOf(int value) {
            switch (value) {
                case 0:
                    return Ready;
                case 1:
                    return Downloading;
                case 2:
                    return Clearing;
                case 3:
                    return Failed;
                case 4:
                    return Done;
            }
            return null;
        }
    }
    /**
     * Null whenever no timer is running; startTimer only creates one when this is null, so
     * repeated calls never stack timers.
     */
    Timer timer;
    /**
     * Per-url state: nul waits for a slot, running has a manager id in taskingMap, and done and
     * failed are final until Retry turns failed back into nul.
     */
    enum TaskStatus
    {
        nul,
        running,
        done,
        failed,
    }
    DownloadManager  manager;
    /// 当前运行最多的任务数，默认为5
    private int concurrentCount=5;
    /**
     * Holds until Setup applies the caller's policy.
     */
    private DownloadPolicy policy = DownloadPolicy.UnrestrictedOnly;

    /**
     * 加入的任务的总字节数，包括从DownloadManager中Load的
     */
    private long totalBytes=0;
    /**
     * 已经下载完成的数据，以及目前的进度中下载的数据
     * currentBytes=doneBytes + curTaskBytes
     */
    private long currentBytes=0;
    /**
     * Recomputed by refreshStatus from the three maps; Failed and Done both stop the timer.
     */
    private DownloadStatus status =DownloadStatus.Ready;
    /**
     * 最近若干次采样的平均下载速度
     */
    private long speed=0;
    /**
     * Cleared by reset and Retry, set by the timeout and failed-task checks, and filled lazily by
     * GetError.
     */
    private String error ="";

    /**
     * 已完成任务的总字节数，调用reset后，置0
     */
    private long doneBytes=0;


    /**
     * 按照1秒间隔得到的正在下载的任务的speed队列
     */
    LinkedList<Long> speedList;
    /**
     * Baseline bytes and time for the next speed sample; preBytes of 0 means no baseline yet.
     */
    private  long preBytes=0;
    private  long preTime=0;

    /**
     * 下载超时时间，单位秒
     */
    private  double timeoutInterval=60;

    /**
     * 上次检测到有下载速度（或开始检测）的时间，单位ms
     */
    long preCheckDownloadingTime =0;
    /**
     * 目前正在运行的任务列表，downloadId->cfg.url
     */
    ConcurrentHashMap<Long,String> taskingMap;
    /**
     * 全部任务列表，key是url，taskId注册到下载管理器时才有，所以结构需要自己维护
     */
    ConcurrentHashMap<String,DownloadConfig> taskMap;
    /**
     * tasking  ，这里要多保存一份，因为taskingMap只能保存已加入downloadManager的信息
     */
    ConcurrentHashMap<String,TaskStatus> statusMap;
    /**
     * May stay null, in which case messages go to logcat only.
     */
    DownloadLogger logger;

    /**
     * taskComplete函数被调用的时间，用来过滤timer触发的调用（taskId==-1），距上次调用不足1秒时不处理
     */
    private long preInvokeTaskCompleteTime = 0;

    /**
     * Only registers the callback. The manager and maps stay null until Setup, so chkSetup rejects
     * the public calls that use them before then.
     */
    public BackgroundDownload() {
        CompletionReceiver.setCallback(this);
    }

    /**
     * Guards the public entry points; reports through onError and makes the caller return early.
     */
    private boolean chkSetup()
    {
        if(manager== null || taskingMap== null || taskMap== null || statusMap==null)
        {
            onError("need invoke setup first!");
            return false;
        }
        return true;
    }

    /**
     * The order matters: reset creates or empties the maps that load then fills from the manager,
     * SetDownloadPolicy runs after load so mismatched tasks are reset to nul, and
     * refreshConcurrent then re-enqueues them under the new policy before status and the timer
     * start.
     */
    public synchronized void Setup(Context ctx, double timeoutInterval, int downloadPolicy, DownloadLogger logger)
    {
        this.ctx = ctx;
        this.timeoutInterval=timeoutInterval;
        this.logger=logger;
        // Cast of the system download service; every later query, enqueue and remove goes through
        // it.
        manager=(DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        reset();
        load();
        //在load后调用，策略不同的任务会被重置
        SetDownloadPolicy(downloadPolicy);
        refreshConcurrent();
        refreshCurrentBytes();
        refreshStatus();
        startTimer();
    }
    /**
     * Only unfinished entries (pending, running, paused, failed) are checked. Each one whose
     * stored policy differs, e.g. stored 1 against new 2, or whose JSON fails to parse, goes
     * through resetTaskById, which removes it from the manager and sets its url to nul. The next
     * refreshConcurrent re-enqueues it under the new policy.
     */
    public  synchronized void SetDownloadPolicy(int policy)
    {
        onLog(String.format("SetDownloadPolicy: policy:%1$s->%2$s",this.policy.toString(), DownloadPolicy.valueOf(policy).toString()));
        DownloadManager.Query query=new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_FAILED);
        Cursor cur=manager.query(query);
        // Cursors here are walked with moveToFirst and isAfterLast, which also handles an empty
        // result, because isAfterLast is already true.
        cur.moveToFirst();
        while (!cur.isAfterLast())
        {
            DownloadConfig cfg;
            long id=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
            String json=cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            cfg=DownloadConfig.CreateFromJson(json);
            //这里cfg可能会为null
            if(cfg==null || cfg.policy != policy)
            {
                //remove+refresh，下次refresh会从taskMap重新加回来
                resetTaskById(id);
                onLog(String.format("SetDownloadPolicy: policy not same, remove task(%1$d) [%2$s]",id,cfg==null?"":cfg.url));
            }
            cur.moveToNext();
        }
        cur.close();
        // Assigned only after the scan, so the cfg.policy comparison above is against the
        // argument, and move2Tasking picks up the new value on its next call.
        this.policy = DownloadPolicy.valueOf(policy);
    }
    /// 加入下载任务
    public synchronized void AddDownload(String url,String dest,long totalBytes)
    {
        // Adding does not start a download. The task waits as nul until refreshConcurrent runs
        // from Start, Setup or a completion, and its declared size is added to the total at once,
        // so progress drops as soon as a task is queued.
        if(!chkSetup()) return;
        if(isClearing())
        {
            onError("AddDownload: BGDownloader is clearing, can't AddDownload");
            return;
        }
        if(!taskMap.containsKey(url))
        {
            // Stamps the policy in force now, which SetDownloadPolicy compares later.
            DownloadConfig cfg=new DownloadConfig(url,dest,totalBytes,policy.value);
            taskMap.put(url,cfg);
            statusMap.put(url,TaskStatus.nul);
            this.totalBytes+=totalBytes;
        }
        else
        {
            // A repeated url is refused even if dest or size differ; its first config stays.
            onError(String.format("AddDownload: url has added(%1$s)",url));
        }
    }
    public synchronized void Start()
    {
        if(!chkSetup()) return;
        // Clearing the sampling state makes the first speed sample after a restart measure from a
        // fresh baseline rather than across the idle gap. The timer is restarted here because
        // Failed and Done stop it.
        this.speedList.clear();
        this.preBytes= 0;
        this.preCheckDownloadingTime = 0;
        this.preInvokeTaskCompleteTime = 0;
        refreshConcurrent();
        refreshStatus();
        startTimer();
    }

    private void startTimer()
    {
        // The first tick comes one second after scheduling and then every second, on the Timer's
        // own thread; each called method is synchronized, so ticks wait for any public call in
        // progress.
        if(timer ==null)
        {
            timer =new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onLog("startTimer: timer is invoke");
                    // -1 asks taskComplete to scan every finished or failed entry, subject to its
                    // one-second throttle.
                    taskComplete(-1);//检查已完成、失败的任务
                    refreshCurrentBytes();//刷新当前大小，计算速度、进度
                    refreshStatus();
                }
            }, 1000, 1000);//每隔1秒刷新一次
        }
    }
    private  void stopTimer()
    {
        if(timer !=null)
        {
            timer.cancel();
            timer =null;
        }
    }

    /// 清空所有下载任务
    public synchronized void Clear()
    {
        // The query has no filter, so every download visible to this app is removed from the
        // manager, not only the ones enqueued here. Because the method holds the lock throughout,
        // only unsynchronized getters such as GetStatus can see the Clearing state. With the maps
        // emptied by reset, the closing refreshStatus lands on Ready and the timer stays stopped
        // until Start.
        if(!chkSetup()) return;
        onLog("Clear: clear begin");
        DownloadStatus oldStatus = status;
        status =DownloadStatus.Clearing;//设置为clearing，不让refresh自动进行下一轮重试等操作
        stopTimer();
        reset();
        DownloadManager.Query query=new DownloadManager.Query();
        Cursor cur=manager.query(query);
        cur.moveToFirst();
        int counter=0;
        while (!cur.isAfterLast())
        {
            long id=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
            manager.remove(id);
            counter++;
            cur.moveToNext();
        }
        cur.close();
        onLog(String.format("Clear: remove %1$d task from manager",counter));
        // Restoring the old status before refreshStatus is needed, because refreshStatus returns
        // early while the status is Clearing.
        this.status = oldStatus;
        onLog("Clear: clear end");
        refreshStatus();
    }
    /// 重置任务列表及统计数据
    private synchronized void reset()
    {
        // On the first call from Setup the maps are created; later calls empty them. The manager
        // is never touched here, which lets load re-adopt downloads already in the manager after a
        // restart.
        if(taskingMap ==null)
            taskingMap =new ConcurrentHashMap<Long,String>();
        else
        {
            onLog(String.format("reset: remove %1$d task from taskingMap",taskingMap.size()));
            taskingMap.clear();
        }
        if(taskMap ==null)
            taskMap =new ConcurrentHashMap<String,DownloadConfig>();
        else
        {
            onLog(String.format("reset: remove %1$d task from taskMap",taskMap.size()));
            taskMap.clear();
        }
        if(statusMap ==null)
            statusMap =new ConcurrentHashMap<String,TaskStatus>();
        else
        {
            onLog(String.format("reset: remove %1$d task from statusMap",statusMap.size()));
            statusMap.clear();
        }
        if(speedList ==null)
            speedList=new LinkedList<>();
        else
            speedList.clear();
        // Zeroing these restarts the taskComplete throttle, the timeout clock and the speed
        // baseline along with the byte counters.
        preInvokeTaskCompleteTime = 0;
        preCheckDownloadingTime =0;
        currentBytes=0;
        doneBytes=0;
        totalBytes=0;
        preBytes=0;
        preTime=0;
        speed=0;
        error ="";

    }
    /// 重试任务
    public synchronized void Retry()
    {
        // Only failed tasks become nul. Done tasks keep their status and bytes, and Start then
        // enqueues the nul ones up to the cap. Also called by refreshStatus when a failure happens
        // in the background.
        if(!chkSetup()) return;
        if(isClearing())
        {
            onError("Retry: BGDownloader is clearing, can't retry");
            return;
        }
        error="";
        int done= 0;
        for (TaskStatus status : statusMap.values()) {
            if(status==TaskStatus.done) done++;
        }
        // "undone" is total minus done, e.g. 10 tasks with 7 done logs undone 3.
        onLog(String.format("begin retry, total %1$d, undone %2$d",statusMap.values().size(),statusMap.values().size()-done));
        statusMap.replaceAll((url, status) -> status == TaskStatus.failed ? TaskStatus.nul : status);
        Start();
    }
    //region onLog/onError/onWarning
    private void onLog(String msg)
    {
        // Logcat gets the bare message at debug level, while the logger gets it prefixed with the
        // tag.
        Log.d(LOG_TAG,msg);
        if(logger !=null)
        {
            logger.onLog(String.format("%1$s:%2$s",LOG_TAG,msg));
        }
    }
    private void onError(String errMsg)
    {
        Log.e(LOG_TAG,errMsg);
        if(logger !=null)
        {
            logger.onError(String.format("%1$s:%2$s",LOG_TAG,errMsg));
        }
    }
    private void onWarning(String warnMsg)
    {
        Log.w(LOG_TAG,warnMsg);
    }
    //endregion onLog/onError/onWarning

    ///计算speed、currentBytes、
    private synchronized void refreshCurrentBytes()
    {
        // Sums bytes-so-far of every tracked running download and adds doneBytes, then takes a
        // speed sample. E.g. a baseline of 1,000,000 bytes, then 1,500,000 bytes 2000 ms later,
        // gives 1000*500000/2000 = 250000 bytes per second.
        if(isClearing()) return ;
        //生成running的任务id列表
        List<Long> ids=new ArrayList<Long>();
        for (Map.Entry<Long,String> entry: taskingMap.entrySet()) {
            if(statusMap.get(entry.getValue())==TaskStatus.running)
                ids.add(entry.getKey());
        }
        long tasking_bytes_so_far=0;
        // With nothing running, progress comes only from finished tasks.
        if(ids.size()==0)
            currentBytes=doneBytes;
        else
        {

            long[] ids_array=new long[ids.size()];
            DownloadManager.Query query=new DownloadManager.Query();
            for(int i=0;i<ids.size();i++) ids_array[i]=ids.get(i);
            // setFilterById takes varargs, so the list is copied into a primitive array first.
            query.setFilterById(ids_array);//把数组转为可变参数
            Cursor cur=manager.query(query);
            cur.moveToFirst();
            while (!cur.isAfterLast())
            {
                long bytes=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                tasking_bytes_so_far+=bytes;
                cur.moveToNext();
            }
            cur.close();
            currentBytes=doneBytes+tasking_bytes_so_far;
        }



        long now=System.currentTimeMillis();
        // While currentBytes stays 0 the baseline is taken again on every call and speed stays 0,
        // so the first sample measures from the first non-zero byte count. dt is then 0, so the
        // sample is skipped this round.
        if(preBytes==0)
        {
            preBytes=currentBytes;
            preTime=now;
            speed=0;
        }
        long dt=now-preTime;
        // A tick 1000 ms or less after the baseline is skipped without moving the baseline, so the
        // next tick measures across about two seconds.
        if(dt<=1000) return;

        //每秒一次，单位 字节/秒
        long curSpeed=1000*(currentBytes-preBytes) / dt;
        //items速度队列，新增一个元素，如果超过20个，移除头部元素
        speedList.add(curSpeed);
        int c=speedList.size();
        if(c>20) {
            speedList.removeFirst();
            c-=1;
        }

        long speedSum=0;
        //从队尾向前遍历
        ListIterator<Long> iter=speedList.listIterator(c);
        int lastC=0;
        while (iter.hasPrevious())
        {
            long p=iter.previous();
            speedSum=speedSum+p;
            lastC+=1;
            if(lastC>=3)
            {
                //最近3个连续为0，就清空队列
                if(speedSum==0)
                {
                    speedList.clear();
                    break;
                }
            }
        }
        // Without a break the whole window is averaged, e.g. samples 300, 200 and 100 give 600/3 =
        // 200. After a break speedSum is 0, so speed becomes 0 whatever c is.
        speed=speedSum/c;

        onLog(String.format("refreshCurrentBytes: speed=%1$d curspeed=%2$d donebytes=%3$d curbytes=%4$d"
                ,speed,curSpeed,doneBytes,tasking_bytes_so_far));
        preBytes=currentBytes;
        preTime =now;
    }

    /**
     * 刷新当前状态
     */
    private synchronized void refreshStatus()
    {
        // Status follows from the maps: any tracked download means Downloading unless it times
        // out, and an empty tracking map means Ready, Done or Failed depending on the recorded
        // task states.
        if(isClearing())
        {
            onLog(String.format("refreshStatus: now is %1$s",status.toString()));
            return;
        }
        long now=System.currentTimeMillis();
        // Marks the last moment progress was seen; 0 means the clock hasn't started since reset or
        // Start.
        if(preCheckDownloadingTime ==0) preCheckDownloadingTime =now;
        DownloadStatus preStatus=status;
        //先根据taskMap，再遍历statusMap//
        if(taskingMap.size()>0)//如果有任务在执行
        {
            //下载状态
            status=DownloadStatus.Downloading;
            //--检查是否超时失败--//
            if(speed<=0 && isForeground())//速度为0且在前台时才进行超时检测
            {
                // E.g. with timeoutInterval 60, more than 60000 ms at speed 0 fails the run. In
                // the background the else branch keeps moving this timestamp forward, so no
                // timeout fires there.
                if(now-preCheckDownloadingTime>timeoutInterval*1000)//超过timeoutInterval秒没有下载速度
                {
                    onError(error =String.format("failed reason: no speed in %1$.2f seconds",timeoutInterval));
                    status =DownloadStatus.Failed;
                }
            }
            else
                preCheckDownloadingTime =now;
        }
        else//如果没有任务执行
        {
            // Empty maps mean nothing was ever queued or everything was cleared, which is how
            // Ready is told apart from Done.
            if(taskMap.size() == 0  && statusMap.size() == 0)
            {
                status = DownloadStatus.Ready;//用来区分Ready及Done
            }
            else {
                //is downloaded completely? or has failed task?
                boolean hasFailedTask = false;
                for (Map.Entry<String,TaskStatus> entry : statusMap.entrySet()) {
                    if (entry.getValue() == TaskStatus.failed) {
                        hasFailedTask = true;
                    }
                }
                if (hasFailedTask) {
                    onError(error = "refreshStatus: failed reason: has failed task");
                    status = DownloadStatus.Failed;
                } else {
                    status = DownloadStatus.Done;
                }
            }
        }
        //如果有一个任务到失败状态，不再进行其他检测
        if (status == DownloadStatus.Failed) {
            //依次输出task日志
            onWarning("===status->failed, task status===");
            // Dumps the manager's entries before the loop below removes them.
            ErrorTaskStatus();

            //进入失败状态后暂停所有任务
            stopTimer();
            // ConcurrentHashMap iterators tolerate removal during iteration, so resetTaskById can
            // drop entries from taskingMap here. Each running task goes back to nul and its
            // manager entry is removed, which for DownloadManager also deletes its partial file,
            // so it restarts from zero.
            for (Long id : taskingMap.keySet()) {
                resetTaskById(id);//包括清除taskingMap及downloadManager信息、和任务状态
            }

            //后台时自动重试，前台时等待重试
            if(!isForeground())
            {
                // In the background Retry turns failed tasks into nul and Start restarts the timer
                // and enqueues them; in the foreground the caller must call Retry.
                Retry();
            }
            else
            {
                int done= 0;
                for (TaskStatus status : statusMap.values()) {
                    if(status==TaskStatus.done) done++;
                }
                onLog(String.format("wait for retry, total %1$d, done %2$d",statusMap.values().size(),done));
            }
        }
        else if(status== DownloadStatus.Done) {
            // Set to the declared total so progress reads exactly 1 even when the sizes the
            // manager reported differ from the declared ones.
            currentBytes=totalBytes;//进入done后，修正当前字节数
            stopTimer();
        }
        ////////
        onLog(String.format("refreshStatus: status: %1$s->%2$s",preStatus.toString(),status.toString()));

        /////////
    }

    //实现监听/回调
    @Override
    public void downloadCompleted(long downId) {
        // An explicit id bypasses taskComplete's throttle and restarts its one-second window.
        onLog(String.format("downloadCompleted: %1$d task is completed",downId));
        taskComplete(downId);
    }

    /**
     * Pending, running and paused all count as still running. Any other code, including
     * successful, maps to done, which is why it is only called for successful entries.
     */
    private TaskStatus managerStatus2TaskStatus(int downloadStatus)
    {
        switch (downloadStatus)
        {
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
            case DownloadManager.STATUS_PAUSED:
                return TaskStatus.running;
            case DownloadManager.STATUS_FAILED:
                return TaskStatus.failed;
            default:
                return TaskStatus.done;
        }
    }
    //region tasks handle

    /**
     * 需要在初始化中，加载DownloadManager中已有的任务
     */
    private synchronized void load()
    {
        // Rebuilds the maps from the manager after a restart, using each entry's JSON description
        // to recover its url. Successful entries are renamed and then removed, running ones are
        // adopted as they are, and pending, paused and failed ones are removed and set to nul so
        // they are enqueued again under the current policy.
        if(manager==null)
        {
            onError("load: manager is null");
            return;
        }
        onLog("===before load,task status===");
        LogTaskStatus();

        //查询所有task
        DownloadManager.Query query=new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED
                |DownloadManager.STATUS_PENDING
                |DownloadManager.STATUS_SUCCESSFUL|DownloadManager.STATUS_FAILED);
        Cursor cur=manager.query(query);
        cur.moveToFirst();
        while(!cur.isAfterLast())
        {
            long id=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
            int status=cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String json=cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            if(json.length()==0)
            {
                manager.remove(id);
                onError(String.format("load: load task(%1$d), desc is null, remove it",id));
            }
            else
            {
                DownloadConfig cfg=DownloadConfig.CreateFromJson(json);
                if(cfg==null)
                {
                    manager.remove(id);
                    onError(String.format("load: load task(%1$d), desc not null, parse to DownloadConfig failed, remove it",id));
                }
                else
                {
                    // Every parsed entry adds its size to the total, finished ones included, so
                    // doneBytes and totalBytes stay comparable.
                    totalBytes+=cfg.totalBytes;
                    taskMap.put(cfg.url,cfg);
                    if(status==DownloadManager.STATUS_SUCCESSFUL)
                    {
                            if(DownloadConfig.MoveFile(cfg)) {
                                statusMap.put(cfg.url, managerStatus2TaskStatus(status));
                                doneBytes += cfg.totalBytes;
                            }
                            else
                            {
                                // If the rename fails, the task is queued to download again rather
                                // than marked failed.
                                statusMap.put(cfg.url, TaskStatus.nul);//再次下载
                            }
                            manager.remove(id);//清掉manager中的已完成下载数据
                            onLog(String.format("load: task (%1$d) %2$s, remove it",id,status2Str(status)));
                    }
                    else if(status==DownloadManager.STATUS_RUNNING)
                    {
                        //加入taskingMap & statusMap
                        taskingMap.put(id,cfg.url);
                        statusMap.put(cfg.url, TaskStatus.running);
                        onLog(String.format("task (%1$d) %2$s, keep it",id,status2Str(status)));
                    }
                    else
                    {
                        //remove it
                        manager.remove(id);
                        statusMap.put(cfg.url,TaskStatus.nul);
                        onLog(String.format("load: task (%1$d) %2$s, set it to nul",id,status2Str(status)));
                    }
                }
            }
            cur.moveToNext();
        }
        cur.close();

        onLog("===after load, task status===");
        LogTaskStatus();
    }
    /**
     * Called with -1 by the timer and with a real id by downloadCompleted. Timer calls are dropped
     * within 1000 ms of the last explicit call, e.g. a completion at t skips a tick at t+400 but
     * not one at t+1400. Right after reset, the first timer call sets the timestamp and is always
     * skipped.
     */
    private   synchronized void taskComplete(long hintDownId)//参数id为-1时，表示由timer触发，查询所有已完成、失败的任务
    {
        //timer每秒以-1调用，距上次调用不足1秒时忽略
        if(preInvokeTaskCompleteTime == 0) preInvokeTaskCompleteTime = System.currentTimeMillis();
        if(hintDownId == -1)
        {
            long delta = System.currentTimeMillis() - preInvokeTaskCompleteTime;
            if(delta < 1000 ) return;
        }
        else
        {
            preInvokeTaskCompleteTime = System.currentTimeMillis();
        }


        //清理中，不处理
        if (status == DownloadStatus.Clearing) {
            onError("taskComplete: now is clearing, ignore process task complete");
            return;
        }
        DownloadManager.Query query=new DownloadManager.Query();
        if(hintDownId == -1)
        {
            // The scan only sees finished or failed entries, while an explicit id is looked up
            // whatever its status.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL|DownloadManager.STATUS_FAILED);
        }
        else {
            query.setFilterById(hintDownId);
        }
        Cursor cur=manager.query(query);
        // An empty result also covers an id that was already handled and removed, so the refreshes
        // below are skipped.
        if(cur.getCount()==0)
        {
            //当清除时、或已经处理过的下载完成id、
            cur.close();
            return;//直接返回
        }
        else
        {
            cur.moveToFirst();
            while (!cur.isAfterLast())
            {
                int status=cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long id=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
                String url=taskingMap.get(id);
                // Any entry the cursor returns that is not tracked is removed from the manager,
                // even if this instance never enqueued it.
                if(url==null)
                {
                    //不在taskingMap中的任务直接移除
                    manager.remove(id);//从downloadManager中移除
                }
                else
                {

                    DownloadConfig cfg = taskMap.get(url);
                    if(cfg==null)
                    {
                        manager.remove(id);//从downloadManager中移除
                        taskingMap.remove(id);//从taskingmap中移除
                        onError(String.format("cfg from taskMap is null, url=%1$s",url));
                    }
                    else
                    {
                        if(status==DownloadManager.STATUS_SUCCESSFUL)
                        {
                            // A missing cache file or a failed rename counts as failed, so
                            // refreshStatus will report Failed and Retry will download it again.
                            if(DownloadConfig.MoveFile(cfg))
                            {
                                statusMap.put(cfg.url,managerStatus2TaskStatus(status));
                                doneBytes+=cfg.totalBytes;
                            }
                            else //缓存文件不存在或更名失败
                            {
                                statusMap.put(cfg.url, TaskStatus.failed);
                            }
                            manager.remove(id);//从downloadManager中移除
                            taskingMap.remove(id);//从taskingmap中移除
                        }
                        else if(status==DownloadManager.STATUS_FAILED)
                        {
                            manager.remove(id);//从downloadManager中移除
                            taskingMap.remove(id);//从taskingmap中移除
                            statusMap.put(cfg.url, TaskStatus.failed);
                        }
                        else
                            onError(String.format("taskComplete: completed task's status is %1$s",status2Str(status)));
                        onLog(String.format("taskComplete(%1$d): %2$d task done, %3$.2f%%(%4$d/%5$d)",hintDownId,id,GetProgress()*100,currentBytes,totalBytes));
                    }
                }
                cur.moveToNext();
            }
        }
        cur.close();

        //start next task
        refreshCurrentBytes();//先刷新当前值
        refreshConcurrent();
        refreshStatus();
    }

    /**
     * 检测正在运行的任务数，不够就加
     */
    private synchronized void refreshConcurrent()
    {
        // Only tracked tasks whose status is running count toward the cap; free slots are filled
        // with nul tasks in the map's iteration order, which for ConcurrentHashMap is not
        // insertion order. E.g. cap 5 with 3 running enqueues at most 2.
        onLog("refreshConcurrent");
        if(isClearing()) return;
        int runCount = 0;
        for (Map.Entry<Long,String> entry: taskingMap.entrySet()) {
            if(statusMap.get(entry.getValue())==TaskStatus.running) runCount+=1;
        }
        //需要增加
        int needAddCount=concurrentCount-runCount;
        if(needAddCount<=0) return;
        for (Map.Entry<String,TaskStatus> entry: statusMap.entrySet()) {
            if(needAddCount<=0) return;
            if(entry.getValue()==TaskStatus.nul) {
                move2Tasking(entry.getKey());
                needAddCount-=1;
            }
        }
    }
    /**
     * 把一个任务从pending队列移到tasking中，从downloadManager中加入
     * @param url
     */
    private synchronized void move2Tasking(String url)
    {
        onLog("move2Tasking");
        DownloadConfig cfg=taskMap.get(url);
        if(cfg!=null)
        {

            // The request downloads into the cache path with its notification hidden, so the user
            // gets no system download notice.
            DownloadManager.Request req=new DownloadManager.Request(Uri.parse(cfg.url));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);//不显示notification

            req.setDestinationUri(Uri.parse(cfg.destCache));
            // The JSON description is what load, SetDownloadPolicy, LogTaskStatus and GetError
            // read back to match manager entries to tasks.
            req.setDescription(DownloadConfig.ToJson(cfg));

            File cacheFile=new File(uriPath2Path(cfg.destCache));
            File dstFile=new File(uriPath2Path(cfg.dest));
            // Leftover cache or destination files are deleted before enqueueing, so the manager
            // starts from an empty file and a stale final file can't be mistaken for a finished
            // one.
            if(cacheFile.exists())//添加时缓存文件已存在
            {
                cacheFile.delete();
                onError(String.format("move2Tasking: destCache file exist when move2Tasking, %1$s",uriPath2Path(cfg.destCache)));
            }
            if(dstFile.exists())
            {
                dstFile.delete();
                onError(String.format("move2Tasking: dest file exist when move2Tasking, %1$s",uriPath2Path(cfg.dest)));
            }

            // Default and UnrestrictedOnly produce the same flags; each policy sets both the
            // metered and the roaming flag explicitly.
            if(policy==DownloadPolicy.Default || policy==DownloadPolicy.UnrestrictedOnly)
            {
                //not metered,不允许计费网络+允许漫游
                req.setAllowedOverMetered(false);
                req.setAllowedOverRoaming(true);
            }
            else if(policy==DownloadPolicy.AllowMetered)
            {
                req.setAllowedOverMetered(true);
                req.setAllowedOverRoaming(false);
            }
            else if(policy==DownloadPolicy.AlwaysAllow)
            {
                req.setAllowedOverMetered(true);
                req.setAllowedOverRoaming(true);
            }
            // Mobile and Wi-Fi are both allowed; the metered and roaming flags above narrow when
            // each may be used.
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            long taskId=manager.enqueue(req);

            // The id returned by enqueue is what completions and queries are matched on, so both
            // maps are updated only once it exists.
            taskingMap.put(taskId,cfg.url);
            statusMap.put(cfg.url,TaskStatus.running);
        }
        else
        {
            onError(String.format("move2Tasking: can't find %1$s in taskMap",url));
        }
    }
    /**
     * 把任务从taskingMap及downloadManager中移除，任务状态重置为nul
     * @param id
     */
    private synchronized void resetTaskById(long id)
    {
        // The manager entry is removed even when the id isn't tracked; only the url's status reset
        // depends on taskingMap.
        String url=taskingMap.remove(id);
        if(url!=null)
        {
            statusMap.put(url, TaskStatus.nul);
        }
        else
        {
            onError(String.format("resetTaskById: id(%1$d) is not found in taskingMap",id));
        }
        manager.remove(id);
    }



    //endregion tasks handle

    private boolean isClearing(){return status== DownloadStatus.Clearing;}
    /**
     * With no context, this reports background, which turns off the timeout and makes failures
     * retry automatically. Otherwise the context must be a GamePlayerActivity for the cast to
     * hold.
     */
    private boolean isForeground()
    {
        if(ctx == null) return false;
        return  ((GamePlayerActivity)ctx).isForeground();
    }
    //region 对外公布的属性
    public synchronized void LogTaskStatus()
    {
        // Read-only diagnostics. The totalBytes printed is the overall total, not the entry's own
        // size, and the summed size comes from the manager's reported sizes, not the declared
        // ones.
        DownloadManager.Query query=new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED
                |DownloadManager.STATUS_PENDING
                |DownloadManager.STATUS_SUCCESSFUL|DownloadManager.STATUS_FAILED);
        Cursor cur=manager.query(query);
        cur.moveToFirst();
        long sumSize=0;
        while (!cur.isAfterLast())
        {
            String json=cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            DownloadConfig cfg=DownloadConfig.CreateFromJson(json);
            if(cfg==null)
            {
                onError(String.format("LogTaskStatus: url:%1$s, json parse err, so cfg is null" ,cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_URI))));
            }
            else
            {
                long id=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
                int status=cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long bytes=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalSize=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                onLog(String.format("LogTaskStatus: id:%1$d status:%2$s totalBytes:%3$d progress:%4$d/%5$d url:%6$s dest:%7$s",
                        id,status2Str(status),this.totalBytes,bytes,totalSize,cfg.url,cfg.dest));
                if(status==DownloadManager.STATUS_SUCCESSFUL)
                {
                    File file=new File(uriPath2Path(cfg.dest));
                    onLog(String.format("LogTaskStatus: file is %1$s (%2$s)",file.exists()?"exists":"not exists" ,cfg.dest));
                }
                sumSize+=totalSize;
            }
            cur.moveToNext();
        }
        onLog(String.format("LogTaskStatus: task total size=%1$d",sumSize));
        cur.close();
    }
    /**
     * Gathers every entry, with its failure reason, into one string and sends it as a single error
     * message.
     */
    public synchronized void ErrorTaskStatus()
    {
        DownloadManager.Query query=new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED
                |DownloadManager.STATUS_PENDING
                |DownloadManager.STATUS_SUCCESSFUL|DownloadManager.STATUS_FAILED);
        Cursor cur=manager.query(query);
        cur.moveToFirst();
        String s="";
        while (!cur.isAfterLast())
        {
            String json=cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            DownloadConfig cfg=DownloadConfig.CreateFromJson(json);
            if(cfg==null)
            {
                s+=String.format("ErrorTaskStatus: url:%1$s, json parse err, so cfg is null" ,cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_URI)));
            }
            else
            {
                long id=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
                int status=cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long bytes=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalSize=cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int reason=cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                s+=String.format("ErrorTaskStatus: id:%1$d status:%2$s(r:%3$s) totalBytes:%4$d progress:%5$d/%6$d url:%7$s\r\n",
                        id,status2Str(status),reasonToError(reason),this.totalBytes,bytes,totalSize,cfg.url);

            }
            cur.moveToNext();
        }
        cur.close();
        onError(s);
    }
    ///下载进度，0-1 range
    public double GetProgress()
    {
        // Returns 0 when nothing has been queued to avoid dividing by zero, e.g. 2,500,000 of
        // 10,000,000 bytes gives 0.25.
        return (this.totalBytes==0)?0:(double)currentBytes/totalBytes;
    }
    public long GetTotalBytes() {return totalBytes;}
    public long GetCurrentBytes()
    {
        // Capped at the declared total, since downloaded bytes can exceed the declared sizes.
        return currentBytes>totalBytes?totalBytes:currentBytes;
    }
    /**
     * Not synchronized, so callers may read a value that the timer thread is about to change.
     */
    public int GetStatus()
    {
        return status.value;
    }
    ///下载速度，byte/s
    public long GetSpeed()
    {
        return speed;
    }
    public synchronized String GetError()
    {
        // Built only when no error is stored; once filled it stays until reset or Retry clears it.
        // Failed entries are usually removed soon by taskComplete, so this finds them only in the
        // window before that happens.
        if(error.equals(""))
        {
            //查询失败任务的原因，写入error
            DownloadManager.Query query=new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_FAILED);
            Cursor cur=manager.query(query);
            if(cur.getCount()!=0) {

                error += "BGDownloader failed reason: ";
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    long id = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
                    int reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                    String json = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    DownloadConfig cfg = DownloadConfig.CreateFromJson(json);
                    error += String.format("task(%1$d) failed. reason is %2$s. url(%3$s)\r\n", id, reasonToError(reason), cfg == null ? "" : cfg.url);

                    cur.moveToNext();
                }
            }
            cur.close();
        }
        return error;
    }

    /**
     * DownloadManager失败原因码转为文字
     * @param reason
     * @return
     */
    private static String reasonToError(int reason)
    {
        // Codes not listed, such as HTTP status codes, are shown as numbers.
        switch (reason) {
            case DownloadManager.ERROR_FILE_ERROR:
                return "File error";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "Unhandled HTTP code";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "HTTP data error";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "Too many redirects";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "Insufficient space";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "Device not found";
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "Cannot resume";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "File already exists";
        }
        return String.format("Unknown error(%1$d)", reason);
    }
    /**
     * Used only to make log lines readable; codes not listed print as unknown.
     */
    private static String status2Str(int status)
    {
        switch (status)
        {
            case DownloadManager.STATUS_FAILED:
                return "Failed";
            case DownloadManager.STATUS_RUNNING:
                return "Running";
            case DownloadManager.STATUS_PAUSED:
                return "Paused";
            case DownloadManager.STATUS_PENDING:
                return "Pending";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "Successful";
            default:
                return "Unknown status";
        }

    }
}
