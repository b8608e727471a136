/*
	Stand-in for the original imaging library, written for this project: it hands the
	writing of an image on to the JDK's own javax.imageio.
*/
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Jimi
{
	/**
	* Writes an image to a file in the format of a MIME type.
	* @param mimeType the MIME type of the format, e.g. "image/png"
	* @param image the image to write
	* @param file the name of the file to write
	* @throws JimiException no writer for the type, or a failed write
	*/
	public static void putImage(String mimeType, Image image, String file) throws JimiException
	{
		Iterator writers = ImageIO.getImageWritersByMIMEType(mimeType);
		if (!writers.hasNext())
			throw new JimiException("No image writer for " + mimeType);
		ImageWriter writer = (ImageWriter) writers.next();

		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				ImageOutputStream stream = ImageIO.createImageOutputStream(out);
				writer.setOutput(stream);
				writer.write((RenderedImage) image);
				stream.close();
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new JimiException("Cannot write " + file + ": " + e.getMessage());
		}
		finally
		{
			writer.dispose();
		}
	}
}
