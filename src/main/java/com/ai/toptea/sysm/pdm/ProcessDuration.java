package com.ai.toptea.sysm.pdm;

import java.util.ArrayList;
import java.util.List;

/**
 * The processing time line of one alarm: time points, each a point code and a time in
 * milliseconds, kept as the text "code:millis;code:millis;..." in the order they were added.
 * <p>
 * The tens digit of a code names the stage that stamped it: 2x collect, 4x transmit, 6x this
 * module (60 start, 61 end, 62/63 unite, 64/65 redefine check, 66/67 DB write). The collect and
 * transmit durations each run from the earliest to the latest point of their stage, and are 0
 * without points of that stage; the data process duration is 61 minus 60; the total runs from
 * the earliest to the latest point. A code stamped twice counts with its last time. Tokens that
 * are not code:millis are skipped.
 * <p>
 * The process detail is free text kept with the time line; this class only carries it.
 */
public class ProcessDuration implements Cloneable {

	private static final int STAGE_COLLECT = 2;
	private static final int STAGE_TRANSMIT = 4;
	private static final int POINT_FM_BEGIN = 60;
	private static final int POINT_FM_END = 61;

	private String processTime;

	private String processDetail;

	public ProcessDuration() {
	}

	public ProcessDuration(String processTime, String processDetail) {
		this.processTime = processTime;
		this.processDetail = processDetail;
	}

	public void addProcessTime(int pointCode, long millis) {
		this.processTime = appendProcessTime(this.processTime, pointCode, millis);
	}

	/**
	 * The time line text with the point added at its end.
	 */
	public static String appendProcessTime(String processTime, int pointCode, long millis) {
		String point = pointCode + ":" + millis;
		if (processTime == null || processTime.length() == 0) {
			return point;
		}
		return processTime + ";" + point;
	}

	public long getTotalDuration() {
		return span(-1);
	}

	public long getCollectDuration() {
		return span(STAGE_COLLECT);
	}

	public long getTransmitDuration() {
		return span(STAGE_TRANSMIT);
	}

	public long getDataProcessDuration() {
		Long begin = null;
		Long end = null;
		for (long[] point : points()) {
			if (point[0] == POINT_FM_BEGIN) {
				begin = point[1];
			} else if (point[0] == POINT_FM_END) {
				end = point[1];
			}
		}
		return begin == null || end == null ? 0 : end - begin;
	}

	/**
	 * Latest minus earliest time of the points of the stage (all points for stage -1), 0 if none.
	 */
	private long span(int stage) {
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (long[] point : points()) {
			if (stage == -1 || point[0] / 10 == stage) {
				min = Math.min(min, point[1]);
				max = Math.max(max, point[1]);
			}
		}
		return min > max ? 0 : max - min;
	}

	/**
	 * The points as {code, millis}, in text order.
	 */
	private List<long[]> points() {
		List<long[]> points = new ArrayList<long[]>();
		if (processTime == null) {
			return points;
		}
		for (String token : processTime.split(";")) {
			int colon = token.indexOf(':');
			if (colon < 0) {
				continue;
			}
			try {
				points.add(new long[] { Long.parseLong(token.substring(0, colon).trim()),
						Long.parseLong(token.substring(colon + 1).trim()) });
			} catch (NumberFormatException e) {
				// not code:millis, skipped
			}
		}
		return points;
	}

	public String getProcessTime() {
		return processTime;
	}

	public String getProcessDetail() {
		return processDetail;
	}

	@Override
	public ProcessDuration clone() {
		try {
			return (ProcessDuration) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "processTime=" + processTime + ", total=" + getTotalDuration() + ", collect="
				+ getCollectDuration() + ", transmit=" + getTransmitDuration() + ", dataProcess="
				+ getDataProcessDuration() + ", processDetail=" + processDetail;
	}
}
