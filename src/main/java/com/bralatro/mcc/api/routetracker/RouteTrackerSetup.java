/*
 * Holds the route tracker's constants and a settings object. Trigger masks are single bits that
 * can be ORed into snapshotTriggers; each RoutePoint keeps one of them and names it through
 * triggerToString. Route types are also bits, and ROUTE_TYPE_VALUES gives their names in bit
 * order. An instance carries the route type, the snapshot and speed test timing, and the mask of
 * enabled triggers.
 */
package com.bralatro.mcc.api.routetracker;

public class RouteTrackerSetup {

	/**
	 * Distinct powers of two, so several can be combined in one mask.
	 */
	public static final int TRIGGER_TIMER_MASK = 1;
	public static final int TRIGGER_CELL_CHANGE_MASK = 2;
	public static final int TRIGGER_SIGNAL_CHANGE_MASK = 4;
	public static final int TRIGGER_SERVICE_STATE_CHANGE_MASK = 8;
	public static final int TRIGGER_CALL_STATE_CHANGE_MASK = 16;
	public static final int TRIGGER_SPEED_TEST_MASK = 32;
	public static final int TRIGGER_SPEED_TEST_FAILURE_MASK = 64;
	public static final int TRIGGER_CD_CALL_TEST_MASK = 128;

	public static final String TRIGGER_TIMER = "timer";
	public static final String TRIGGER_CELL_CHANGE = "cell_change";
	public static final String TRIGGER_SIGNAL_CHANGE = "signal_change";
	/**
	 * Has no mask counterpart, so triggerToString never returns it.
	 */
	public static final String TRIGGER_LOCATION_CHANGE = "location_change";
	public static final String TRIGGER_SERVICE_STATE_CHANGE = "service_state_change";
	public static final String TRIGGER_CALL_STATE_CHANGE = "call_state_change";
	public static final String TRIGGER_SPEED_TEST_FAILURE = "speed_test_failure";
	public static final String TRIGGER_SPEED_TEST = "speed_test";
	public static final String TRIGGER_CD_CALL_TEST = "cd_call_test";

	public static final int ROUTE_TYPE_ROAD = 0x0001;
	public static final int ROUTE_TYPE_RAIL = 0x0002;
	public static final int ROUTE_TYPE_WALK = 0x0004;
	public static final int ROUTE_TYPE_BUILDING_HOME = 0x0008;
	public static final int ROUTE_TYPE_BUILDING_WORK = 0x0010;
	public static final int ROUTE_TYPE_BUILDING_COUNTRY_HOUSE = 0x0020;
	public static final int ROUTE_TYPE_BUILDING_MALL = 0x0040;
	public static final int ROUTE_TYPE_BUILDING_CAFE = 0x0080;
	public static final int ROUTE_TYPE_BUILDING_SCHOOL = 0x0100;
	public static final int ROUTE_TYPE_BUILDING_SPORTS = 0x0200;
	public static final int ROUTE_TYPE_BUILDING_OTHER = 0x0400;
	public static final int ROUTE_TYPE_BUILDING_CABINET = 0x0800;

	/**
	 * Index i names the bit 1 << i: index 0 is ROUTE_TYPE_ROAD and index 11 is
	 * ROUTE_TYPE_BUILDING_CABINET.
	 */
	public static final String ROUTE_TYPE_VALUES[] = {
			"route_road",
			"route_rail",
			"route_walk",
			"building_home",
			"building_work",
			"building_country",
			"building_mall",
			"building_cafe",
			"building_school",
			"building_sports",
			"building_other",
			"building_cabinet"
	};

	/**
	 * These initial values are always overwritten, because the only constructor assigns all five
	 * fields.
	 */
	public int routeType = ROUTE_TYPE_ROAD;
	public long snapshotInterval = 10000;
	public long speedtestInterval = 300000;
	public long speedtestTimeout = 15000;
	public long snapshotTriggers =
			TRIGGER_TIMER_MASK |
			TRIGGER_SPEED_TEST_MASK;

	public RouteTrackerSetup(int routeType,
			long snapshotInterval,
			long speedTestInterval,
			long speedTestTimeout,
			long snapshotTriggers) {

		this.routeType = routeType;
		this.snapshotInterval = snapshotInterval;
		this.snapshotTriggers = snapshotTriggers;

		this.speedtestInterval = speedTestInterval;
		this.speedtestTimeout = speedTestTimeout;
	}

	/**
	 * Matches one bit exactly; a combined value such as 1 | 32 = 33 hits no case and returns an
	 * empty string.
	 */
	public static final String triggerToString(int trigger) {
		switch (trigger) {
		case TRIGGER_TIMER_MASK:
			return TRIGGER_TIMER;
		case TRIGGER_CELL_CHANGE_MASK:
			return TRIGGER_CELL_CHANGE;
		case TRIGGER_SIGNAL_CHANGE_MASK:
			return TRIGGER_SIGNAL_CHANGE;
		case TRIGGER_CALL_STATE_CHANGE_MASK:
			return TRIGGER_CALL_STATE_CHANGE;
		case TRIGGER_SERVICE_STATE_CHANGE_MASK:
			return TRIGGER_SERVICE_STATE_CHANGE;
		case TRIGGER_SPEED_TEST_MASK:
			return TRIGGER_SPEED_TEST;
		case TRIGGER_SPEED_TEST_FAILURE_MASK:
			return TRIGGER_SPEED_TEST_FAILURE;
		case TRIGGER_CD_CALL_TEST_MASK:
			return TRIGGER_CD_CALL_TEST;
		default:
			return "";
		}
	}

}
