/*
 * A Polymer template component that shows one image at a time above a thumbnail strip, a square
 * grid of all images, or an upload form when no image is selected. Uploaded files and the public
 * add and set methods all go through addToGallery, which appends to the list, wires click
 * listeners and shows the new image. displayImage is the selected image, and it is null while the
 * upload form or the grid is showing. resize sizes the container from the component's pixel size
 * or from the image's aspect ratio. The @Id fields are filled from the template's elements with
 * those ids.
 */
package org.vaadin.matthias;

import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.dependency.HtmlImport;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.polymertemplate.Id;
import com.vaadin.flow.component.polymertemplate.PolymerTemplate;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.receivers.MemoryBuffer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

@Tag("gallery-viewer")
@HtmlImport("frontend://src/GalleryViewer.html")
public class GalleryViewer extends PolymerTemplate<GalleryViewerModel> implements HasSize, HasStyle {
	
	/**
	 * Pixels subtracted from each grid cell's width and height, and applied as half-size margins
	 * on every side.
	 */
	private int gallerySpacing = 4;
	private MemoryBuffer memoryBuffer;
	private List<GalleryImage> images = new ArrayList<>();	
	/**
	 * The Remove menu item acts on this value, so it does nothing while the value is null.
	 */
	private GalleryImage displayImage = null;	
	private Upload upload;	
	
	@Id("container")
	private Div container;	
	
	@Id("menu")
	private Button menu;
	
	@Id("display")
	private Div display;
	
	@Id("thumbnails")
	private Div thumbnails;

	public GalleryViewer() {		
		initMenu();
		// This leaves the upload form showing until the first image is added.
		initDisplay();
		
		container.setSizeFull();
		getElement().getStyle().set("display", "inline-flex");		
	}
	
	private void initMenu() {		
		menu.setIcon(VaadinIcon.ELLIPSIS_DOTS_V.create());
		ContextMenu dropdown = new ContextMenu(menu);
		dropdown.setOpenOnClick(true);
		dropdown.addItem("Add", event -> showUpload());
		dropdown.addItem("Remove", event -> removeImage(displayImage));
		dropdown.addItem("Gallery", event -> showGallery());		
		dropdown.addItem("Clear", event -> reset());
	}
	
	private Div initDisplay() {		
		// The upload must exist before resetUpload, because resetUpload sets its receiver.
		upload = createUpload();
		resetUpload();
		display.add(upload);
		return display;
	}

	private Upload createUpload() {
		Upload upload = new Upload();
		upload.addSucceededListener(event -> {
			try {				
				// ImageIO.read returns null when no reader matches the format, and such uploads
				// are silently dropped.
				BufferedImage image = ImageIO.read(memoryBuffer.getInputStream());
				if(image == null) {
					return;
				}
				GalleryImage galleryImage = new GalleryImage(memoryBuffer.getFileName(), image);				
				addToGallery(galleryImage);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		upload.addClassName("upload");
		return upload;
	}
	
	/**
	 * A fresh buffer each time the upload is shown, so the succeeded listener never reads a
	 * previous file's bytes.
	 */
	private void resetUpload() {		
		memoryBuffer = new MemoryBuffer();
		upload.setReceiver(memoryBuffer);
	}
	
	/**
	 * The image is listed before showImage runs, so a later Remove can find its neighbours.
	 */
	private void addToGallery(GalleryImage galleryImage) {	
		images.add(galleryImage);
		initGalleryImage(galleryImage);
		addThumbnail(galleryImage);
		showImage(galleryImage);
	}
	
	private void addThumbnail(GalleryImage galleryImage) {
		Image image = galleryImage.getThumbnail();		
		image.addClickListener(event -> showImage(galleryImage));
		thumbnails.add(image);
	}
	
	private void initGalleryImage(GalleryImage galleryImage) {
		Image image = galleryImage.getGalleryImage();
		image.addClickListener(event -> showImage(galleryImage));
	}
	
	private void showImage(GalleryImage galleryImage) {
		// A null image, such as when no neighbour is left after a removal, falls back to the
		// upload form.
		if(galleryImage == null) {
			showUpload();
			return;
		}
		display.removeAll();
		displayImage = galleryImage;
		display.add(displayImage.getDisplayImage());
		resize();
	}

	private void removeImage(GalleryImage galleryImage) {		
		if(galleryImage == null) {
			return;
		}	
		thumbnails.remove(galleryImage.getThumbnail());
		// The neighbour must be looked up before removal, since getNextImage relies on the image's
		// index. With [a, b, c], removing b shows c, removing c shows b, and removing a lone image
		// gives null.
		GalleryImage nextImage = getNextImage(galleryImage);		
		images.remove(galleryImage);
	    showImage(nextImage);	
	}
	
	private GalleryImage getNextImage(GalleryImage galleryImage) {
		int next = images.indexOf(galleryImage) + 1;
		if(next < images.size()) {
			return images.get(next);
		}		
		int prev = images.indexOf(galleryImage) - 1;
		if(prev >= 0) {
			return images.get(prev);
		}
		return null;
	}
	
	private void showUpload() {	
		resetUpload();
		display.removeAll();
		display.add(upload);
		displayImage = null;
	}
	
	private void showGallery() {	
		displayImage = null;
		display.removeAll();
		if(images.isEmpty()) {
			return;
		}
		double imageWidth = calculateGalleryImageWidth();
		double imageHeight = calculateGalleryImageHeight();		
		for (GalleryImage galleryImage : images) {
			Image image = galleryImage.getGalleryImage();			
			image.setWidth(imageWidth + "px");
			image.setHeight(imageHeight + "px");	
			// Integer division: a spacing of 4 gives 2px on each side, so each cell occupies its
			// width plus 4.
			image.getStyle().set("margin", (gallerySpacing/2) + "px");
			display.add(image);
		}
	}
	
	/**
	 * Square grid of ceil(sqrt(n)) columns: 5 images at 600px width give 3 columns of 196px. Not
	 * called with no images, when the container may have no width.
	 */
	private double calculateGalleryImageWidth() {
		double root = Math.ceil(Math.sqrt(images.size()));
		double displayWidth = parseSize(container.getWidth());		
		return (displayWidth / root) - gallerySpacing;
	}
	
	private double calculateGalleryImageHeight() {
		double root = Math.ceil(Math.sqrt(images.size()));
		double displayWidth = parseSize(container.getWidth());
		// One tenth of the width is reserved for the thumbnail strip, as in resize. For 5 images
		// in a 600x500 container: (500 - 60) / 3 - 4 ≈ 142.7px.
		double displayHeight = parseSize(container.getHeight()) - (displayWidth/10);
		return (displayHeight / root) - gallerySpacing;
	}
	
	private void resize() {
		// Boxed Doubles so that null can mark a size that is not set in pixels.
		Double componentWidth = parseSize(getWidth());			
		Double componentHeight = parseSize(getHeight());
		double imageWidth = displayImage.getNativeWidth();
		double imageHeight = displayImage.getNativeHeight();
		double aspectRatio = imageWidth / imageHeight;
		if(componentWidth == null) {
			if(componentHeight == null) {
				// Both width and height are undefined
				componentWidth = imageWidth;
			}
			else {
				// Only width is undefined, set component width according to image aspect ratio
				componentWidth = (componentHeight * 10 * aspectRatio) / (10 + aspectRatio);
			}
		}		
	
		double thumbnailHeight = componentWidth / 10;
		
		// With neither size set, an 800x600 image gives a width of 800, a strip of 80 and a height
		// of 680.
		if(componentHeight == null) {
			componentHeight = componentWidth / aspectRatio;
			// Height is undefined, set component height according to image aspect ratio
			componentHeight += thumbnailHeight;
		}
		
		thumbnails.setHeight(thumbnailHeight + "px");
		container.setWidth(componentWidth + "px");
		container.setHeight(componentHeight +  "px");	
		displayImage.getDisplayImage().setMaxWidth(componentWidth + "px");
		displayImage.getDisplayImage().setMaxHeight((componentHeight - thumbnailHeight) + "px");
	}		
	
	private Double parseSize(String size) {
		// Values must be in px or match one of these cases; anything else reaches Double.valueOf
		// and throws NumberFormatException.
		if(size == null || size.isEmpty() || size.contains("%") || size.equals("undefined")){
			return null;
		}
		return Double.valueOf(size.replace("px", ""));
	}
	
	/**
	 * Takes effect the next time the grid is built.
	 */
	public void setGallerySpacing(int gallerySpacing) {
		this.gallerySpacing = gallerySpacing;
	}
		
	/**
	 * The parameter hides the field, so this loop iterates the argument. Each add displays its
	 * image, so the last image ends up shown.
	 */
	public void setImages(List<BufferedImage> images) {
		reset();
		images.forEach(image -> addImage(image));		
	}
	
	public void addImage(BufferedImage image) {
		GalleryImage galleryImage = new GalleryImage(UUID.randomUUID().toString(), image);
		addToGallery(galleryImage);
	}
	
	public void setGalleryImages(List<GalleryImage> galleryImages) {
		reset();
		galleryImages.forEach(galleryImage -> addToGallery(galleryImage));		
	}
	
	public void addGalleryImage(GalleryImage galleryImage) {
		addToGallery(galleryImage);
	}
	
	public void reset() {
		images.clear();
		displayImage = null;
		thumbnails.removeAll();
		showUpload();
		// Clears the pixel sizes that earlier resize calls set.
		thumbnails.setSizeUndefined();
		container.setSizeUndefined();
	}
	
	public void setGalleryMode(boolean galleryMode) {
		if(galleryMode) {
			showGallery();
		}
		else {
			// Leaving gallery mode shows the first image, or the upload form when the list is
			// empty.
			showImage(images.isEmpty() ? null : images.get(0));
		}
	}	

	public List<GalleryImage> getImages() {
		// Returns the internal list itself; editing it does not update the thumbnails or the
		// display.
		return images;
	}

}
