/*
 * Maps numeric Smart Energy metering attribute ids to named constants, each paired with a datatype
 * code. getByValue turns an id read off the wire into a constant, falling back to Reserved, and
 * the constant then supplies its datatype through getDatatype. Ids are grouped by their high byte:
 * 0x0xx, 0x1xx, 0x2xx and so on up to 0x8xx, with sequential low bytes inside each group.
 */
package com.belrarix.zigbee.zcl.readattributes;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;
import java.util.Map;

public enum ZclSeMeterAttributes {

	/**
	 * Fallback for ids with no constant; it uses the one-argument constructor, so its datatype
	 * stays at the int default of 0.
	 */
	Reserved(-1),
	CurrentSummationDelivered(0, 0x25),
	CurrentSummationReceived(1, 0x25),
	CurrentMaxDemandDelivered(2, 0x25),
	CurrentMaxDemandReceived(3, 0x25),
	DFTSummation(4, 0x25),
	DailyFreezeTime(5, 0x21),
	PowerFactor(6, 0x28),
	ReadingSnapShotTime(7, 0xe2),
	CurrentMaxDemandDeliveredTime(8, 0xe2),
	CurrentMaxDemandReceivedTime(9, 0xe2),
	DefaultUpdatePeriod(0x0a, 0x20),
	FastPollUpdatePeriod(0x0b, 0x20),
	CurrentBlockPeriodConsumptionDelivered(0x0c, 0x25),
	DailyConsumptionTarget(0x0d, 0x22),
	CurrentBlock(0x0e, 0x30),
	ProfileIntervalPeriod(0x0f, 0x30),
	IntervalReadReportingPeriod(0x10, 0x21),
	PresetReadingTime(0x11, 0x21),
	VolumePerReport(0x12, 0x21),
	FlowRestriction(0x13, 0x20),
	SupplyStatus(0x14, 0x18),
	CurrentInletEnergyCarrierSummation(0x15, 0x25),
	CurrentOutletEnergyCarrierSummation(0x16, 0x25),
	InletTemperature(0x17, 0x2a),
	OutletTemperature(0x18, 0x2a),
	ControlTemperature(0x19, 0x2a),
	CurrentInletEnergyCarrierDemand(0x1a, 0x2a),
	CurrentOutletEnergyCarrierDemand(0x1b, 0x2a),
	/**
	 * Tier N delivered sits at 0x100 + 2*(N-1) and received at the next id, e.g. Tier3 delivered
	 * is 0x100 + 4 = 0x104 and Tier3 received is 0x105.
	 */
	CurrentTier1SummationDelivered(0x100, 0x25),
	CurrentTier1SummationReceived(0x101, 0x25),
	CurrentTier2SummationDelivered(0x102, 0x25),
	CurrentTier2SummationReceived(0x103, 0x25),
	CurrentTier3SummationDelivered(0x104, 0x25),
	CurrentTier3SummationReceived(0x105, 0x25),
	CurrentTier4SummationDelivered(0x106, 0x25),
	CurrentTier4SummationReceived(0x107, 0x25),
	CurrentTier5SummationDelivered(0x108, 0x25),
	CurrentTier5SummationReceived(0x109, 0x25),
	CurrentTier6SummationDelivered(0x10a, 0x25),
	CurrentTier6SummationReceived(0x10b, 0x25),
	CurrentTier7SummationDelivered(0x10c, 0x25),
	CurrentTier7SummationReceived(0x10d, 0x25),
	CurrentTier8SummationDelivered(0x10e, 0x25),
	CurrentTier8SummationReceived(0x10f, 0x25),
	CurrentTier9SummationDelivered(0x110, 0x25),
	CurrentTier9SummationReceived(0x111, 0x25),
	CurrentTier10SummationDelivered(0x112, 0x25),
	CurrentTier10SummationReceived(0x113, 0x25),
	CurrentTier11SummationDelivered(0x114, 0x25),
	CurrentTier11SummationReceived(0x115, 0x25),
	CurrentTier12SummationDelivered(0x116, 0x25),
	CurrentTier12SummationReceived(0x117, 0x25),
	CurrentTier13SummationDelivered(0x118, 0x25),
	CurrentTier13SummationReceived(0x119, 0x25),
	CurrentTier14SummationDelivered(0x11a, 0x25),
	CurrentTier14SummationReceived(0x11b, 0x25),
	CurrentTier15SummationDelivered(0x11c, 0x25),
	CurrentTier15SummationReceived(0x11d, 0x25),
	/**
	 * From here on the high byte moves up by one for each new group, so a new id in a group must
	 * keep its group's high byte.
	 */
	Status(0x200, 0x18),
	RemainingBatteryLife(0x201, 0x20),
	HoursInOperation(0x202, 0x22),
	HoursInFault(0x203, 0x22),
	UnitofMeasure(0x300, 0x30),
	Multiplier(0x301, 0x22),
	Divisor(0x302, 0x22),
	SummationFormatting(0x303, 0x18),
	DemandFormatting(0x304, 0x18),
	HistoricalConsumptionFormatting(0x305, 0x18),
	MeteringDeviceType(0x306, 0x18),
	SiteID(0x307, 0x41),
	MeterSerialNumber(0x308, 0x41),
	EnergyCarrierUnitOfMeasure(0x309, 0x30),
	EnergyCarrierSummationFormatting(0x30a, 0x18),
	EnergyCarrierDemandFormatting(0x30b, 0x18),
	TemperatureUnitOfMeasure(0x30c, 0x30),
	TemperatureFormatting(0x30d, 0x18),
	InstantaneousDemand(0x400, 0x2a),
	CurrentDayConsumptionDelivered(0x401, 0x22),
	CurrentDayConsumptionReceived(0x402, 0x22),
	PreviousDayConsumptionDelivered(0x403, 0x22),
	PreviousDayConsumptionReceived(0x404, 0x22),
	CurrentPartialProfileIntervalStartTimeDelivered(0x405, 0xe2),
	CurrentPartialProfileIntervalStartTimeReceived(0x406, 0xe2),
	CurrentPartialProfileIntervalValueDelivered(0x407, 0x22),
	CurrentPartialProfileIntervalValueReceived(0x408, 0x22),
	CurrentDayMaxPressure(0x409, 0x25),
	CurrentDayMinPressure(0x40a, 0x25),
	PreviousDayMaxPressure(0x40b, 0x25),
	PreviousDayMinPressure(0x40c, 0x25),
	CurrentDayMaxDemand(0x40d, 0x2a),
	PreviousDayMaxDemand(0x40e, 0x2a),
	CurrentMonthMaxDemand(0x40f, 0x2a),
	CurrentYearMaxDemand(0x410, 0x2a),
	CurrentDayMaxEnergyCarrierDemand(0x411, 0x2a),
	PreviousDayMaxEnergyCarrierDemand(0x412, 0x2a),
	CurrentMonthMaxEnergyCarrierDemand(0x413, 0x2a),
	CurrentMonthMinEnergyCarrierDemand(0x414, 0x2a),
	CurrentYearMaxEnergyCarrierDemand(0x415, 0x2a),
	CurrentYearMinEnergyCarrierDemand(0x416, 0x2a),
	MaxNumberOfPeriodsDelivered(0x500, 0x20),
	CurrentDemandDelivered(0x600, 0x22),
	DemandLimit(0x601, 0x22),
	DemandIntegrationPeriod(0x602, 0x20),
	NumberOfDemandSubintervals(0x603, 0x20),
	/**
	 * Block B without a tier is at 0x700 + (B-1), so Block16 is 0x70f. Tier T, block B is at 0x700
	 * + 0x10*T + (B-1), e.g. Tier2Block5 is 0x720 + 4 = 0x724.
	 */
	CurrentNoTierBlock1SummationDelivered(0x700, 0x25),
	CurrentNoTierBlock2SummationDelivered(0x701, 0x25),
	CurrentNoTierBlock3SummationDelivered(0x702, 0x25),
	CurrentNoTierBlock4SummationDelivered(0x703, 0x25),
	CurrentNoTierBlock5SummationDelivered(0x704, 0x25),
	CurrentNoTierBlock6SummationDelivered(0x705, 0x25),
	CurrentNoTierBlock7SummationDelivered(0x706, 0x25),
	CurrentNoTierBlock8SummationDelivered(0x707, 0x25),
	CurrentNoTierBlock9SummationDelivered(0x708, 0x25),
	CurrentNoTierBlock10SummationDelivered(0x709, 0x25),
	CurrentNoTierBlock11SummationDelivered(0x70a, 0x25),
	CurrentNoTierBlock12SummationDelivered(0x70b, 0x25),
	CurrentNoTierBlock13SummationDelivered(0x70c, 0x25),
	CurrentNoTierBlock14SummationDelivered(0x70d, 0x25),
	CurrentNoTierBlock15SummationDelivered(0x70e, 0x25),
	CurrentNoTierBlock16SummationDelivered(0x70f, 0x25),
	CurrentTier1Block1SummationDelivered(0x710, 0x25),
	CurrentTier1Block2SummationDelivered(0x711, 0x25),
	CurrentTier1Block3SummationDelivered(0x712, 0x25),
	CurrentTier1Block4SummationDelivered(0x713, 0x25),
	CurrentTier1Block5SummationDelivered(0x714, 0x25),
	CurrentTier1Block6SummationDelivered(0x715, 0x25),
	CurrentTier1Block7SummationDelivered(0x716, 0x25),
	CurrentTier1Block8SummationDelivered(0x717, 0x25),
	CurrentTier1Block9SummationDelivered(0x718, 0x25),
	CurrentTier1Block10SummationDelivered(0x719, 0x25),
	CurrentTier1Block11SummationDelivered(0x71a, 0x25),
	CurrentTier1Block12SummationDelivered(0x71b, 0x25),
	CurrentTier1Block13SummationDelivered(0x71c, 0x25),
	CurrentTier1Block14SummationDelivered(0x71d, 0x25),
	CurrentTier1Block15SummationDelivered(0x71e, 0x25),
	CurrentTier1Block16SummationDelivered(0x71f, 0x25),
	CurrentTier2Block1SummationDelivered(0x720, 0x25),
	CurrentTier2Block2SummationDelivered(0x721, 0x25),
	CurrentTier2Block3SummationDelivered(0x722, 0x25),
	CurrentTier2Block4SummationDelivered(0x723, 0x25),
	CurrentTier2Block5SummationDelivered(0x724, 0x25),
	CurrentTier2Block6SummationDelivered(0x725, 0x25),
	CurrentTier2Block7SummationDelivered(0x726, 0x25),
	CurrentTier2Block8SummationDelivered(0x727, 0x25),
	CurrentTier2Block9SummationDelivered(0x728, 0x25),
	CurrentTier2Block10SummationDelivered(0x729, 0x25),
	CurrentTier2Block11SummationDelivered(0x72a, 0x25),
	CurrentTier2Block12SummationDelivered(0x72b, 0x25),
	CurrentTier2Block13SummationDelivered(0x72c, 0x25),
	CurrentTier2Block14SummationDelivered(0x72d, 0x25),
	CurrentTier2Block15SummationDelivered(0x72e, 0x25),
	CurrentTier2Block16SummationDelivered(0x72f, 0x25),
	/**
	 * ElectricityAlarmMask carries a different datatype code from the other alarm masks in this
	 * group.
	 */
	GenericAlarmMask(0x800, 0x19),
	ElectricityAlarmMask(0x801, 0x1b),
	GenericFlowPressureAlarmMask(0x802, 0x19),
	WaterSpecificAlarmMask(0x803, 0x19),
	HeatAndCoolingSpecificAlarmMask(0x804, 0x19),
	GasSpecificAlarmMask(0x805, 0x19);

	/**
	 * Attribute id as it appears on the wire, and the key used by getByValue.
	 */
	private int value;
	/**
	 * Datatype code paired with the id; it is only set through the two-argument constructor.
	 */
	private int datatype;

	private ZclSeMeterAttributes( int value, int datatype ){
		this.value = value;
		this.datatype = datatype;
	}

	private ZclSeMeterAttributes( int value ){
		this.value = value;
	}

	/**
	 * Built lazily on the first getByValue call and never rebuilt after that.
	 */
	private static Map<Integer, ZclSeMeterAttributes> valueMap;

	/**
	 * The method is synchronized, so two threads making the first call together cannot both build
	 * the map or read it while it is half filled. Any id without a constant, such as 0x01c,
	 * returns Reserved rather than null.
	 */
	public static synchronized ZclSeMeterAttributes getByValue(int attributeValue){
		if( valueMap == null ){
			valueMap = new HashMap<Integer, ZclSeMeterAttributes>();
			// If two constants ever shared an id, the one declared later would overwrite the
			// earlier one in the map.
			for (ZclSeMeterAttributes attribute : ZclSeMeterAttributes.values()) {
				valueMap.put(attribute.value, attribute);
			}
		}
		ZclSeMeterAttributes attribute = valueMap.get(attributeValue);
		// Looking up -1 finds Reserved through the map itself, and any other unknown id reaches
		// Reserved through this fallback.
		return ( attribute != null ) ? attribute : ZclSeMeterAttributes.Reserved;
	}

	public int value(){
		return this.value;
	}

	public int getDatatype() {
		return datatype;
	}

	/**
	 * Renders the id in hex after a 0x prefix, followed by " - " and the constant name, for log
	 * output.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("0x" + Tools.toHexString(value(), 2, true) );
		sb.append(" - ");
		sb.append(this.name());
		return sb.toString();
	}
	
}
