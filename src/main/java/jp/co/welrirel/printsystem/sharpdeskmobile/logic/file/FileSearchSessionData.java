package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

/**
 * Holds one set of search conditions. A new instance searches subfolders, with every type filter
 * set to true.
 */
public class FileSearchSessionData {
	/**
	 * Starts as an empty string rather than null. The setter stores any value as given, including
	 * null.
	 */
	private String  searchString  = "";
	private boolean includeSubFolder = true;    

	/**
	 * All five filter flags start true, and the setters apply no cross-checks among them.
	 */
	private boolean filterFolder    = true;
	private boolean filterPdf       = true;
	private boolean filterTiff      = true;
	private boolean filterImage     = true;
	private boolean filterOffice    = true;
	
	/**
	 * @return the searchString
	 */
	public String getSearchString() {
		return searchString;
	}
	/**
	 * @param searchString
	 *            the searchString to set
	 */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}
	/**
	 * @return the includeSubFolder
	 */
	public boolean getIncludeSubFolder() {
		return includeSubFolder;
	}
	/**
	 * @param includeSubFolder
	 *            the includeSubFolder to set
	 */
	public void setIncludeSubFolder(boolean includeSubFolder) {
		this.includeSubFolder = includeSubFolder;
	}
	/**
	 * @return the filterFolder
	 */
	public boolean getFilterFolder() {
		return filterFolder;
	}
	/**
	 * @param filterFolder
	 *            the filterFolder to set
	 */
	public void setFilterFolder(boolean filterFolder) {
		this.filterFolder = filterFolder;
	}
	/**
	 * @return the filterPdf
	 */
	public boolean getFilterPdf() {
		return filterPdf;
	}
	/**
	 * @param filterPdf
	 *            the filterPdf to set
	 */
	public void setFilterPdf(boolean filterPdf) {
		this.filterPdf = filterPdf;
	}
	/**
	 * @return the filterTiff
	 */
	public boolean getFilterTiff() {
		return filterTiff;
	}
	/**
	 * @param filterTiff
	 *            the filterTiff to set
	 */
	public void setFilterTiff(boolean filterTiff) {
		this.filterTiff = filterTiff;
	}
	/**
	 * @return the filterImage
	 */
	public boolean getFilterImage() {
		return filterImage;
	}
	/**
	 * @param filterImage
	 *            the filterImage to set
	 */
	public void setFilterImage(boolean filterImage) {
		this.filterImage = filterImage;
	}
	/**
	 * @return the filterOffice
	 */
	public boolean getFilterOffice() {
		return filterOffice;
	}
	/**
	 * @param filterOffice
	 *            the filterOffice to set
	 */
	public void setFilterOffice(boolean filterOffice) {
		this.filterOffice = filterOffice;
	}
}
