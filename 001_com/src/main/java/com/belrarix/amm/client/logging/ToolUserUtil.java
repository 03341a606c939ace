/*
 * Supplies the user name, computer name and tool name-and-version that identify this client,
 * caching each in a static field after the first lookup. getHost joins user and computer name, and
 * setupProdDbUtil hands that string and the tool name to a production-database helper. The user
 * name comes from the system property, or, when the stored settings ask for it, from a dialog that
 * repeats until an accepted name is typed.
 */
package com.belrarix.amm.client.logging;

import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.settings.ToolUserUtilSettings;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.version.IVersionManager;
import com.belrarix.amm.client.version.UpgradeAndVersionTool;
import com.belrarix.amm.common.Tools;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolUserUtil
{
	private static Logger log = LoggerFactory.getLogger(ToolUserUtil.class);
	
	private static String user = null;
	private static String pcName = null;
	private static String toolName = null;
	
	public static String getPcName()
	{
		// Only a non-null result is cached, so a null host name is looked up again on the next
		// call.
		if (pcName == null)
		{
			// Try to get the PC name from the system
			return pcName = Tools.getLocalHostName();
		}
		else
		{
			return pcName;
		}
	}
	
	public static String getToolName()
	{
		if (toolName == null)
		{
			// Built from the main tool's version data as the name, a space, then the version.
			toolName = UpgradeAndVersionTool.getInstance().getVersionText(IVersionManager.VersionDataText.Name, IVersionManager.VersionObject.MainTool) + " " +
					UpgradeAndVersionTool.getInstance().getVersionText(IVersionManager.VersionDataText.Version, IVersionManager.VersionObject.MainTool);
		}
		return toolName;
	}

    public static String getUser()
    {
        if (user == null)
        {
            ToolUserUtilSettings settings = UserSettings.get(ToolUserUtilSettings.class);
            // When no settings are stored yet, defaults with manual entry turned off are saved, so
            // later runs find them.
            if (settings == null)
            {
                settings = new ToolUserUtilSettings();
                settings.manuallySetUsername = false;

                UserSettings.set(settings);
            }

            user = System.getProperty("user.name");

            if (settings.manuallySetUsername)
            {
                user = null;

                // user was cleared just above, so the dialog appears at least once. A cancelled
                // dialog returns null and is shown again.
                while (!isUserValid(user))
                {
                    user = JOptionPane.showInputDialog("Type in your real username: ");
                }
            }
        }

        return user;
    }

    /**
     * Rejects null, empty and a fixed list of generic account names, compared in lower case so
     * "Admin" is refused too.
     */
    private static boolean isUserValid(String user)
    {
        if ((user == null) || user.isEmpty())
        {
            return false;
        }

        user = user.toLowerCase();
        switch (user)
        {
            case "belrarix":
            case "admin":
            case "administrator":
            case "dp":
            case "develcoproducts":
            case "julemanden":
            case "user":
            case "none":
            case "me":
                return false;
        }

        return true;
    }
	
	public static String getHost()
	{
		return getUser() + "@" + getPcName(); 
	}
	
	/**
	 * A null helper is ignored. Otherwise getHost may block on the user-name dialog before the
	 * values are set.
	 */
	public static void setupProdDbUtil(ProductionDatabaseUtils util)
	{
    	if (util != null)
    	{
    		util.setUserAndHost(getHost());
    		util.setToolName(getToolName());
    	}
	}
}
