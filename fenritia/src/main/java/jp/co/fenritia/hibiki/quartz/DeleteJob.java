/*
 * Command-line tool that deletes one job, named as group:job in the first argument, through the
 * scheduler that Ping.getRMIScheduleFactory builds from the later arguments.
 */
package jp.co.fenritia.hibiki.quartz;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;

public class DeleteJob {

    public static void main(String[] args) {

        try {
            String [] jobId = args[0].split(":");
            SchedulerFactory sf = Ping.getRMIScheduleFactory(args, 1);
    
            Scheduler s = sf.getScheduler();
            // JobKey takes name then group, so the text after the colon is the name.
            if( s.deleteJob(new JobKey(jobId[1], jobId[0]))){
                System.out.println("deleted " + args[0]);
            } else {
                System.err.println("failed to delete " + args[0]);
            }
        } catch (Exception e) {
            System.err.println("delete-job group-id:job-id <hostname> <port> <instanceName>");
            e.printStackTrace();
        }

    }

}
