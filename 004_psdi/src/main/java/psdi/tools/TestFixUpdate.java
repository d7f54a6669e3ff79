/*
 * Holds one test fix. Product, version and hot fix level are set once by the constructor, and the
 * APAR number, file names, remarks and fixed date are filled in afterwards through setters; the
 * class only stores and returns these strings.
 */
package psdi.tools;

/**
 * One test fix of a product release, as recorded in maxtestfix.
 */
public class TestFixUpdate {
	String product;
	String version;
	String hfLevel;
	String aparNum;
	String fileNames;
	String remarks;
	String fixedDate;

	/**
	 * No value is checked; nulls are stored as given.
	 */
	public TestFixUpdate(String product, String version, String hfLevel) {
		this.product = product;
		this.version = version;
		this.hfLevel = hfLevel;
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	public String getHfLevel() {
		return hfLevel;
	}

	public String getAparNum() {
		return aparNum;
	}

	public void setAparNum(String aparNum) {
		this.aparNum = aparNum;
	}

	public String getFileNames() {
		return fileNames;
	}

	public void setFileNames(String fileNames) {
		this.fileNames = fileNames;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getFixedDate() {
		return fixedDate;
	}

	public void setFixedDate(String fixedDate) {
		this.fixedDate = fixedDate;
	}
}
