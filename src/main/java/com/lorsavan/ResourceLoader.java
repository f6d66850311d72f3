package com.lorsavan;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;

public class ResourceLoader {
	private static ResourceLoader resLoader = null;
	private static ClassLoader classLoader = null;
	private static String basePath = "";

	static {
		// resLoader is always null here, so the class loader is always taken from this class.
		if (resLoader == null) {
			resLoader = new ResourceLoader();
			classLoader = resLoader.getClass().getClassLoader();
		}
	}
	
	public static void setBasePath(String value) {
		basePath = value;
	}

	public static String getBasePath() {
		return basePath;
	}
	
	/** Преобразование InputStream в строку. */
	public static String convertStreamToString(InputStream is) throws IOException { 
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) != -1;) {
		    // The stream is not closed here.
		    out.write(b, 0, n);
		}
		// All bytes are decoded at once, with the platform default charset, so a character split
		// between two reads stays whole.
		return out.toString();
    }
	
	/** Преобразование InputStream в массив байтов. */
	public static byte[] convertStreamToByteArray(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int BUF_SIZE = 256;
        byte[] buffer = new byte[BUF_SIZE];
        int bytesRead = -1;
        try {
	        while ((bytesRead = is.read(buffer)) > -1) {
	            out.write(buffer, 0, bytesRead);
	        }
	        // The stream is closed only after a full read. On an IOException the bytes read so far
	        // are returned.
	        is.close();
        } catch (IOException e) {
			e.printStackTrace();
		}
        return out.toByteArray();		
	}
	
	public static String loadResToString(String resName) throws IOException {
		InputStream resStream = classLoader.getResourceAsStream(basePath + resName);
		if (resStream == null) throw new FileNotFoundException("Cannot find resource: " + basePath + resName);
		try {
			return convertStreamToString(resStream);
		} finally {
			resStream.close();
		}
	}
	
	/** Загружает ImageIcon из ресурсов используя basePath. */
	public static ImageIcon loadResImageIconRel(String resPath) throws IOException {
		URL resUrl = classLoader.getResource(basePath + resPath);
		// Unlike loadResImageIcon, a missing resource gives null here rather than an exception.
		if (resUrl == null) return null;
		return new ImageIcon(resUrl);
	}

	/** Загружает ImageIcon из ресурсов используя полный путь - от basePath не зависит. */
	public static ImageIcon loadResImageIcon(String resPath) throws IOException {
		URL resUrl = classLoader.getResource(resPath);
		if (resUrl == null) throw new RuntimeException("Cannot find resource: " + resPath);		
		return new ImageIcon(resUrl);
	}
	
	/** Returns a copy of the icon scaled to the given size. */
	public static ImageIcon resizeImageIcon(ImageIcon imageIcon,
                                        int newWidth, int newHeight)
    {
        Image image = imageIcon.getImage();                      // transform it
        // Negative width or height keeps the aspect ratio; otherwise the image is stretched to
        // exactly the given size.
        Image newImage = image.getScaledInstance(newWidth, newHeight,  java.awt.Image.SCALE_SMOOTH); // scale it smoothly
        return new ImageIcon(newImage);
    }

}
