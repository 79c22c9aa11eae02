/*
 * Collects per-system runtime statistics in one process-wide singleton and periodically writes
 * them to the log. Callers report polls, change indexes and network transactions by system id, and
 * each report looks up or lazily creates a SystemStatistics record under the manager's lock.
 * Network transactions are tracked by transaction id: a start maps the tid to its system's record,
 * and a later success or failure call removes that mapping and updates the record's counters.
 * dumpStatisticsToLog swaps in fresh maps and a new start time, then logs the detached records, so
 * each dump covers only the interval since the previous one.
 */
package com.obtaren.statistics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatisticsManager {
    
    private static final Logger log = Logger.getLogger(StatisticsManager.class);
    
    
    /**
     * Shared by the manager header and every record's log lines; timestamps render as
     * day-month-year with 24-hour time.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    
    /**
     * Created eagerly at class load, so init has already run and both maps exist before any caller
     * reaches getInstance.
     */
    private static StatisticsManager instance = new StatisticsManager();
    public static StatisticsManager getInstance(){
        return instance;
    }
   
    private Map<Long,SystemStatistics> networkTidToSystemStatistics = null;  // access to this field should be synchronized
    private Map<String,SystemStatistics>  systemsStatistics = null; // access to this field should be synchronized
    /**
     * Reset by init; the dump reports its duration as now minus this value.
     */
    private long statisticsStartTime = 0;
    
    private String serverVersion = null;
    private String apiVersion = null;
    public void setServerVersion(String serverVersion){this.serverVersion = serverVersion;}
    public void setServerAPIVersion(String apiVersion){this.apiVersion = apiVersion;}

    /**
     * Moves a record to a new key and relabels it. If no record exists under oldSystemId nothing
     * changes; if one already exists under newSystemId, HashMap.put replaces it.
     */
    public synchronized void changeSystemId(String oldSystemId,String newSystemId){
    	SystemStatistics stats = systemsStatistics.remove(oldSystemId);
    	if (stats != null){
    		stats.changeSystemId(newSystemId);
    		systemsStatistics.put(newSystemId, stats);
    	}
    }
    
    public void setFailedPollData(String systemId,long time,String pollStatus){
        SystemStatistics stats = getSystemStatistics(systemId);
        stats.setFailedPollData(time,pollStatus);
    }
    
    public void setSuccessPollData(String systemId,long time,String pollStatus){
        SystemStatistics stats = getSystemStatistics(systemId);
        stats.setSuccessPollData(time,pollStatus);
    }
    
    /**
     * The record lookup and the start timestamp happen before the tid is registered; only the map
     * insertion is guarded here because getSystemStatistics takes the lock itself.
     */
    public void startNetworkTransaction(long tid,String systemId){
        SystemStatistics stats = getSystemStatistics(systemId);
        stats.startNetworkTransaction();
        synchronized (this) {
            networkTidToSystemStatistics.put(new Long(tid), stats);
        }
    }
    /**
     * Routes to the failed path, so a done transaction is counted in failed-calls and its time in
     * failed-total-time.
     */
    public void doneNetworkTransaction(long tid){
        failedNetworkTransaction(tid);
    }
    public void failedNetworkTransaction(long tid){
        SystemStatistics stats = null;
        synchronized (this) {
            // Removing rather than reading means a tid is counted at most once; a second
            // completion, an unknown tid, or a tid started before the last dump finds nothing and
            // returns.
            stats = networkTidToSystemStatistics.remove(new Long(tid));
        }
        if (stats == null){
            return;
        }
        stats.failedNetworkTransaction();
    }
    public void succeededNetworkTransaction(long tid){
        SystemStatistics stats = null;
        synchronized (this) {
            stats = networkTidToSystemStatistics.remove(new Long(tid));
        }
        if (stats == null){
            return;
        }
        stats.successNetworkTransaction();
    }
    
    /**
     * Non-positive indexes are ignored and never create a record.
     */
    public void updateSystemChangeIndex(String systemId,long index){ 
        if (index <= 0){return;}
        SystemStatistics stats = getSystemStatistics(systemId);
        stats.updateChangeIndex(index);
    }
    
    /**
     * Lazily creates the record, so the first report of any kind for an unseen id adds that system
     * to the next dump.
     */
    private synchronized SystemStatistics getSystemStatistics(String systemId){
        SystemStatistics stats = systemsStatistics.get(systemId);
        if (stats == null){
            stats = new SystemStatistics(systemId);
            systemsStatistics.put(systemId, stats);
        }
        return stats;
    }
    
    private StatisticsManager(){
        init();
    }
    
    public void dumpStatisticsToLog(){
        long timeForStatistics = 0;
        Map<String,SystemStatistics> lastSystemsStatistics = null;
        // Taking the old map and calling init under the lock detaches it, so new reports go to
        // fresh maps while the old records are logged outside the lock. Tids still pending in the
        // old tid map are dropped.
        synchronized (this) {
            timeForStatistics = statisticsStartTime;
            lastSystemsStatistics = systemsStatistics;
            init();
        }
        
        log.info("----------------------------------------------------------------------------------------------------");
        // duration is the length of this collection interval, e.g. a start at 10:00:00 and a dump
        // at 10:05:00 give 300000 ms.
        log.info("statistics-start-time:"+dateFormatter.format(new Date(timeForStatistics))+"   duration:"+(System.currentTimeMillis()-timeForStatistics)+" ms");
        log.info("server-version: "+serverVersion);
        log.info("api-version: "+apiVersion+"\n");
        
        for (SystemStatistics st:lastSystemsStatistics.values()){
            st.logRecord(log);
        }
        log.info("----------------------------------------------------------------------------------------------------");        

    }
    
    /**
     * Replaces both maps instead of clearing them, because dumpStatisticsToLog keeps using the old
     * systems map after releasing the lock.
     */
    private void init(){
        networkTidToSystemStatistics = new HashMap<Long,SystemStatistics>();
        systemsStatistics = new HashMap<String,SystemStatistics>();
        statisticsStartTime = System.currentTimeMillis();
    }
    
    private static class SystemStatistics{
        private SystemStatistics(String systemId){
            this.systemId=systemId;
            creationTime = System.currentTimeMillis();
            lastPoll = System.currentTimeMillis();
        }

        private void changeSystemId(String newSystemId){
        	systemId = newSystemId;
        }
        
        private void successNetworkTransaction(){
            successNetworkCalls++;
            // Elapsed time uses this system's single lastCallStartTime, which holds the start of
            // the most recent transaction begun for the system.
            totalDurationOfSuccessCalles+=System.currentTimeMillis()-lastCallStartTime;
            lastCallStartTime = 0;
        }
        private void failedNetworkTransaction(){
            failedNetworkCalles++;
            totalDurationOfFailedCalles+=System.currentTimeMillis()-lastCallStartTime;
            lastCallStartTime = 0;
        
        }
        private void startNetworkTransaction(){
            lastCallStartTime = System.currentTimeMillis();
        }
        private void setSuccessPollData(long time,String status){
            lastPoll = time;
            lastSuccessPoll = time;
            lastPeriodicStatus = status;
        }
        private void setFailedPollData(long time,String status){
            lastPoll = time;
            lastPeriodicStatus = status;
        }
        
        private void updateChangeIndex(long index){
            // restart counting when no index was seen yet or the index went backwards
            if (startChangeIndex < 0 || index < startChangeIndex ){
                startChangeIndex = index;
                timeOfFirstChangeIndex = System.currentTimeMillis();
            }
            lastChangeIndex = index;
            timeOfLastChangeIndex = System.currentTimeMillis();
        }
        
        private void logRecord(org.apache.log4j.Logger logger){
            logger.info("SYSTEM:"+systemId+" statistics-start-time:"+dateFormatter.format(new Date(creationTime)));
            logger.info("POLL: last-success-poll:"+this.getFormatted(lastSuccessPoll)+" last-poll:"+getFormatted(lastPoll)+" poll-status:"+lastPeriodicStatus);
            logger.info("NET: success-calls:"+successNetworkCalls+" failed-calls:"+failedNetworkCalles+ " success-total-time:"+this.totalDurationOfSuccessCalles+" failed-total-time:"+this.totalDurationOfFailedCalles);
            // With no index reported both values are -1, so number-changes logs 0, duration is 0
            // and last-change-time shows N/A.
            logger.info("CHANGES-GET: number-changes:"+(lastChangeIndex-startChangeIndex)+" duration:"+(this.timeOfLastChangeIndex-timeOfFirstChangeIndex)+" ms last-change-time:"+getFormatted(timeOfLastChangeIndex)+" index:"+lastChangeIndex);
            logger.info("");
        }
        
        private String getFormatted(long time){
            // Zero marks a time that was never set, such as lastSuccessPoll before any successful
            // poll.
            return (time==0)?"N/A":dateFormatter.format(new Date(time));
        }
        
        private String systemId;
        private long  creationTime;    // time when statistics for this system were first recorded
        private long  failedNetworkCalles = 0;    // number of failed network calls
        private long  successNetworkCalls = 0;    // number of successfull network calls
        private long  totalDurationOfFailedCalles = 0;    // total time spent in failed calls
        private long  totalDurationOfSuccessCalles = 0;    // total time spent in successfull calls
        /**
         * Set on start and zeroed after each completion.
         */
        private long  lastCallStartTime;
        private long  lastPoll = 0;    // time of last periodic poll (whether it was succesfull or failed)
        private long  lastSuccessPoll = 0;  // time of last successfull periodic poll
        private String lastPeriodicStatus = "NotPolledYet"; // what is the status of the periodic poll 
        
        /**
         * -1 means no index seen yet; updateChangeIndex relies on startChangeIndex < 0 to take the
         * first index as the baseline.
         */
        private long  lastChangeIndex = -1;
        private long  startChangeIndex = -1;
        private long  timeOfFirstChangeIndex=0;
        private long  timeOfLastChangeIndex = 0;
    }
    
    
}
