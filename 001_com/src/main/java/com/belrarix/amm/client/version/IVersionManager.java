package com.belrarix.amm.client.version;

public interface IVersionManager {

	enum VersionDataType {
		Version,
		BuildNo,
		BuildDate,
		Author,
		Vendor,
		Name,
		IsRelease
	}

	enum VersionDataText {
		Name,
		Version,
		BuildDateAuthor
	}

	enum VersionObject {
		MainTool,
		ProtocolLib,
		Smi,
		SingleGateway,
		RadiocraftsMbus,
		ProdDB,
		CommonDP
	}

	public final static String NotSupported = "n/a";

	/**
	 * Get separate version data from different manifests/files
	 * @return the requested version data, or {@link #NotSupported} if not available
	 */
	public String getVersion(VersionDataType type, VersionObject versionOf);

	public String getVersionText(VersionDataText txtType, VersionObject versionOf);

}
