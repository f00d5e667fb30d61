/*
 * Holds one decoded image, its file name and three Image components that share a single
 * StreamResource, so all three serve the same PNG bytes. The display, gallery and thumbnail
 * components differ only in their CSS class, which lets a viewer place the same picture in
 * different roles. The native size comes straight from the BufferedImage.
 */
package org.vaadin.matthias;

import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.server.StreamResource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GalleryImage {
	
	private String fileName;
	private BufferedImage image;
	private Image displayImage;
	private Image galleryImage;
	private Image thumbnail;

	public GalleryImage(String fileName, BufferedImage image) {
		this.fileName = fileName;
		this.image = image;
		
		// Each request re-encodes the BufferedImage to PNG; on an IOException the factory returns
		// null.
		StreamResource resource = new StreamResource(fileName, () -> {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The lambda uses the constructor's image parameter, so the bytes come from the
				// same image that getImage returns.
				ImageIO.write(image, "png", bos);
				return new ByteArrayInputStream(bos.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		});
		
		displayImage = new Image();
		displayImage.setSrc(resource);
		displayImage.addClassName("display-image");
		
		galleryImage = new Image();
		galleryImage.setSrc(resource);
		galleryImage.addClassName("gallery-image");
		
		thumbnail = new Image();
		thumbnail.setSrc(resource);
		// setClassName replaces any existing class list, while the other two components only add a
		// class.
		thumbnail.setClassName("thumbnail");
	}
		
	public int getNativeWidth() {
		return image.getWidth();
	}

	public int getNativeHeight() {
		return image.getHeight();
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public BufferedImage getImage() {
		return image;
	}

	public Image getDisplayImage() {
		return displayImage;
	}
	
	public Image getGalleryImage() {
		return galleryImage;
	}

	public Image getThumbnail() {
		return thumbnail;
	}	

}
