package psdi.webclient.upgrade;

import org.w3c.dom.Element;

/**
 * One application being compared: its baseline (original) and modified definitions and the
 * application its baseline comes from. Applications are ordered by id.
 */
public class PresentationInfo implements Comparable<PresentationInfo>
{
	Element original;
	Element modified;
	
	private String id;
	private String originalApp;
	
	/**
	 * @param utility the utility that loads the application
	 */
	public PresentationInfo(MXUpgradeUtility utility) 
	{
	}
	
	public String getId() 
	{
		return id;
	}
	
	public void setId(String id) 
	{
		this.id = id;
	}
	
	public String getOriginalApp() 
	{
		return originalApp;
	}
	
	public void setOriginalApp(String originalApp) 
	{
		this.originalApp = originalApp;
	}
	
	public int compareTo(PresentationInfo other) 
	{
		return id.compareTo(other.id);
	}
	
	public String toString() 
	{
		return id + (originalApp == null || originalApp.equals("") ? "" : " (from " + originalApp + ")");
	}
}
