/*
 * Caches images loaded from resource paths, grouped by directory, in a lazily created singleton.
 * dirNames, fileNames and images are parallel: entry i of dirNames owns the per-directory vectors
 * at entry i of the other two. Names match without regard to case, entries are never removed, and
 * each lookup is a linear scan.
 */
package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    private static ImageCache instance;

    private Vector dirNames;
    private Vector fileNames;
    private Vector images;

    private ImageCache()
    {
        dirNames = new Vector();
        fileNames = new Vector();
        images = new Vector();
    }

    public static ImageCache getInstance()
    {
        if (instance == null)
        {
            instance = new ImageCache();
        }

        return instance;
    }

    public final Image getImage(String dirPath, String fileName)
    {
        int dirIndex = -1;
        int count = dirNames.size();

        for (int i = 0; i < count; i++)
        {
            String name = (String) dirNames.elementAt(i);

            if (name.equalsIgnoreCase(dirPath))
            {
                dirIndex = i;
                break;
            }
        }

        // A new directory gets its empty vectors even if the image below then fails to load.
        if (dirIndex == -1)
        {
            dirNames.addElement(dirPath);

            Vector dirFileNames = new Vector();
            fileNames.addElement(dirFileNames);

            Vector dirImages = new Vector();
            images.addElement(dirImages);

            dirIndex = dirNames.size() - 1;
        }

        // dirImages and dirFileNames stay index-aligned.
        Vector dirImages = (Vector) images.elementAt(dirIndex);
        Vector dirFileNames = (Vector) fileNames.elementAt(dirIndex);
        int fileCount = dirImages.size();

        for (int i = 0; i < fileCount; i++)
        {
            String name = (String) dirFileNames.elementAt(i);

            if (name.equalsIgnoreCase(fileName))
            {
                return (Image) dirImages.elementAt(i);
            }
        }

        try
        {
            // The path is "/" + dirPath + "/" + fileName, so "ui" and "a.png" give "/ui/a.png". A
            // later getImage("UI", "A.PNG") returns the same cached object.
            Image img = Image.createImage("/" + dirPath + "/" + fileName);
            dirImages.addElement(img);
            dirFileNames.addElement(fileName);
            return img;
        }
        catch (IOException e)
        {
            // Failures are not cached, so the next call with the same names tries to load again.
            return null;
        }
    }
}
