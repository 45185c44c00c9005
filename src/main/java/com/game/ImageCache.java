package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A lazily created cache of images keyed by directory and file name, both compared ignoring case.
 */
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

        if (dirIndex == -1)
        {
            dirNames.addElement(dirPath);

            Vector fileVec = new Vector();
            fileNames.addElement(fileVec);

            Vector imageVec = new Vector();
            images.addElement(imageVec);

            dirIndex = dirNames.size() - 1;
        }

        // Despite the names, fileVec holds the Image objects and imageVec the file names. The two
        // stay index-aligned.
        Vector fileVec = (Vector) images.elementAt(dirIndex);
        Vector imageVec = (Vector) fileNames.elementAt(dirIndex);
        int fileCount = fileVec.size();

        for (int i = 0; i < fileCount; i++)
        {
            String name = (String) imageVec.elementAt(i);

            if (name.equalsIgnoreCase(fileName))
            {
                return (Image) fileVec.elementAt(i);
            }
        }

        // A failed load returns null and is not cached, so it is retried on the next call.
        try
        {
            Image img = Image.createImage("/" + dirPath + "/" + fileName);
            fileVec.addElement(img);
            imageVec.addElement(fileName);
            return img;
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
