/*
 * Serializable holder for one set of time statistics: minimum, maximum, average, a 90 percent
 * line, a total, and several lists used as graph data and as min and max series. It computes
 * nothing itself; callers fill every value through the setters and read it back through the
 * getters. ActivityBasicStepBean, ProcessMonthBean and ProcessRevisionBean each hold one instance
 * as their timeInfo. The long fields start at 0 and the lists at null until they are set.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans;

import java.io.Serializable;
import java.util.List;

	public class RetentionTimeBean implements Serializable {
		 private static final long serialVersionUID = 1L;

		    private long timeMin;
		    private long timeMax;
		    private long timeAvg;
		    private long time90PercentLine;
		    /**
		     * The two graph lists use different element types: Long for the list divided by
		     * process instance and Integer for the list divided by time.
		     */
		    private List<Long> graphData_dividedByProcessInstance;
		    private List<Integer> graphData_dividedByTime;
		    private List<Long> timeMin100;
		    private List<Long> timeMax100;
		    private long totalTime;

		    public long getTime90PercentLine() {
		        return time90PercentLine;
		    }
		    public void setTime90PercentLine(long time90PercentLine) {
		        this.time90PercentLine = time90PercentLine;
		    }
		    public long getTimeMax() {
		        return timeMax;
		    }
		    public void setTimeMax(long timeMax) {
		        this.timeMax = timeMax;
		    }
		    public long getTimeMin() {
		        return timeMin;
		    }
		    public void setTimeMin(long timeMin) {
		        this.timeMin = timeMin;
		    }
		    public long getTimeAvg() {
		        return timeAvg;
		    }
		    public void setTimeAvg(long timeAvg) {
		        this.timeAvg = timeAvg;
		    }
		    public List<Long> getGraphData_dividedByProcessInstance() {
		        return graphData_dividedByProcessInstance;
		    }
		    public void setGraphData_dividedByProcessInstance(
		            List<Long> graphData_dividedByProcessInstance) {
		        // The list setters store the reference they are given, so later changes to the
		        // caller's list show through the matching getter.
		        this.graphData_dividedByProcessInstance = graphData_dividedByProcessInstance;
		    }
		    public List<Integer> getGraphData_dividedByTime() {
		        return graphData_dividedByTime;
		    }
		    public void setGraphData_dividedByTime(List<Integer> graphData_dividedByTime) {
		        this.graphData_dividedByTime = graphData_dividedByTime;
		    }
		    public List<Long> getTimeMin100() {
		        return timeMin100;
		    }
		    public void setTimeMin100(List<Long> timeMin100) {
		        this.timeMin100 = timeMin100;
		    }
		    public List<Long> getTimeMax100() {
		        return timeMax100;
		    }
		    public void setTimeMax100(List<Long> timeMax100) {
		        this.timeMax100 = timeMax100;
		    }
		    public long getTotalTime() {
		        return totalTime;
		    }
		    public void setTotalTime(long totalTime) {
		        this.totalTime = totalTime;
		    }

		}
