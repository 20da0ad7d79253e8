/*
 * Fixed starting values: year folders, image copying on, year-month-day dates, and file names made
 * of the date then the title.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncSettings.FolderLayout;

/**
 * The starting values of every new SyncSettings.
 */
public class Settings {
    public final FolderLayout folderLayout = FolderLayout.YEAR;
    public final boolean downloadImages = true;
    public final String dateFormat = "yyyy-MM-dd";
    public final String titleFormat = "{title}";
    public final String fileNameFormat = "{date} {title}";
}
