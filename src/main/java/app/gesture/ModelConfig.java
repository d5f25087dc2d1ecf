/*
 * Static lookups keyed by an integer model id, where 532601 and 532603 are the only ids any method
 * tests for. Most answers come from equality checks against those two ids, and some methods return
 * a constant whatever the id.
 */
package app.gesture;

public abstract class ModelConfig {

	public ModelConfig() {
	}

	public static boolean isKnownModel(int modelId) {
		return modelId == 532601 || modelId == 532603;
	}

	public static boolean isPrimaryModel(int modelId) {
		return modelId == 532603;
	}

	public static boolean isLegacyModel(int modelId) {
		return modelId == 532603;
	}

	public static boolean isLegacyVariant(int modelId) {
		return modelId == 532603;
	}

	public static boolean isSupportedVariant(int modelId) {
		return modelId == 532601 || modelId == 532603;
	}

	public static String getConfigFileName(int modelId) {
		// Both known ids share config_532601.xml; any other id is embedded as is, so 7 gives
		// config_7.xml.
		return "config_" + (modelId == 532601 || modelId == 532603 ? "532601" : String.valueOf(modelId)) + ".xml";
	}

	public static String getModelLabel(int modelId) {
		return modelId == 532601 || modelId == 532603 ? "AVANT 6" : "INVALID REFERENCE";
	}

	public static String getModelSuffix(int modelId) {
		return "";
	}

	public static byte getModelCode(int modelId) {
		// Only 532603 gives 48; every other id, including unknown ones, gives 60.
		return modelId == 532601 || modelId != 532603 ? (byte) 60 : (byte) 48;
	}

	public static int getRecordLength(int modelId) {
		// Only 532603 gives 21; any other id gives 20.
		return modelId != 532601 && modelId == 532603 ? 21 : 20;
	}

	public static int getDefaultRecordLength(int modelId) {
		return 20;
	}

	public static boolean isUnsupportedFeature(int modelId) {
		return false;
	}
}
