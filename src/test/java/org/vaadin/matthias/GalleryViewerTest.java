/*
 * Tests drive a GalleryViewer inside a mocked Vaadin UI. They simulate uploads, clicks and context
 * menu choices, and they read the viewer's private fields by reflection. Each test starts from a
 * new viewer 600px wide that is added to the current UI, and the mock is torn down afterwards.
 * Most checks ask which single component the "display" Div holds, the order of the thumbnails, the
 * computed pixel sizes, or the image data that the viewer serves.
 */
package org.vaadin.matthias;

import static com.github.mvysny.kaributesting.v10.BasicUtilsKt._fireDomEvent;
import static com.github.mvysny.kaributesting.v10.BasicUtilsKt._fireEvent;
import static com.github.mvysny.kaributesting.v10.ContextMenuKt._clickItemWithCaption;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.upload.FailedEvent;
import com.vaadin.flow.component.upload.FinishedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.VaadinSession;

import elemental.json.Json;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GalleryViewerTest {

	private GalleryViewer viewer;

	@Before
	public void setUp() {
		// Sets up a mocked session and UI, so UI.getCurrent() in the next lines returns a usable
		// UI.
		MockVaadin.setup();
		viewer = new GalleryViewer();
		viewer.setWidth("600px");
		UI.getCurrent().add(viewer);
	}

	@After
	public void tearDown() {
		MockVaadin.tearDown();
	}

	@Test
	public void uploadAddsAndShowsPictureButRefusesUnreadableOrFailedFile() throws Exception {
		byte[] bytes = encoded("png");
		// Three bad uploads come first: half of a PNG reported as a success, a text file reported
		// as a success, and half of a JPEG reported as a failure. None of them may add an image,
		// so the upload component stays the only thing shown.
		upload("cut.png", Arrays.copyOf(bytes, bytes.length / 2), true);
		upload("notes.txt", "not a picture".getBytes(), true);
		byte[] jpeg = encoded("jpg");
		upload("cut.jpg", Arrays.copyOf(jpeg, jpeg.length / 2), false);
		assertTrue(viewer.getImages().isEmpty());
		assertShown(field("upload"));
		upload("red.png", bytes, true);
		assertEquals(1, viewer.getImages().size());
		GalleryImage image = viewer.getImages().get(0);
		assertEquals("red.png", image.getFileName());
		assertShown(image.getDisplayImage());
		// The successful upload is shown at once and also becomes the only thumbnail.
		assertEquals(Collections.singletonList(image.getThumbnail()), children("thumbnails"));
	}

	@Test
	public void clickOnThumbnailOrTileShowsThatPicture() throws Exception {
		viewer.setImages(Arrays.asList(picture(), picture()));
		GalleryImage first = viewer.getImages().get(0);
		GalleryImage second = viewer.getImages().get(1);
		click(first.getThumbnail());
		assertShown(first.getDisplayImage());
		viewer.setGalleryMode(true);
		// A tile can only be clicked once gallery mode is on, so the mode is switched on first.
		click(second.getGalleryImage());
		assertShown(second.getDisplayImage());
	}

	@Test
	public void removeShowsNeighbourOrUpload() throws Exception {
		viewer.setImages(Arrays.asList(picture(), picture(), picture()));
		List<GalleryImage> images = new ArrayList<>(viewer.getImages());
		// Selects the middle of three images. Removing it should show the next one, index 2.
		// Removing that last image should then fall back to index 0.
		click(images.get(1).getThumbnail());
		menu("Remove");
		assertShown(images.get(2).getDisplayImage());
		assertEquals(Arrays.asList(images.get(0).getThumbnail(), images.get(2).getThumbnail()), children("thumbnails"));
		menu("Remove");
		assertShown(images.get(0).getDisplayImage());
		// While gallery mode is on, Remove leaves the list as it is: one image stays.
		menu("Gallery");
		menu("Remove");
		assertEquals(Collections.singletonList(images.get(0)), viewer.getImages());
		viewer.setGalleryMode(false);
		// Back in normal mode, removing the last image empties the list and shows the upload
		// again.
		menu("Remove");
		assertTrue(viewer.getImages().isEmpty());
		assertShown(field("upload"));
	}

	@Test
	public void galleryTilesFillRowsWithSpacing() throws Exception {
		for (int i = 0; i < 5; i++) {
			viewer.addImage(picture());
		}
		menu("Gallery");
		Image tile = viewer.getImages().get(4).getGalleryImage();
		// In gallery mode the display holds all five tiles at once rather than a single picture.
		assertEquals(5, children("display").size());
		assertEquals("196.0px", tile.getWidth());
		assertEquals("96.0px", tile.getHeight());
		assertEquals("2px", tile.getStyle().get("margin"));
		// With a spacing of 6 the margin is half of it, 3px, and each tile narrows by 2px. The
		// sizes are checked only after gallery mode is set again.
		viewer.setGallerySpacing(6);
		viewer.setGalleryMode(true);
		assertEquals("194.0px", tile.getWidth());
		assertEquals("3px", tile.getStyle().get("margin"));
	}

	@Test
	public void clearEmptiesEverything() throws Exception {
		viewer.addImage(picture());
		menu("Clear");
		assertTrue(viewer.getImages().isEmpty());
		assertTrue(children("thumbnails").isEmpty());
		assertShown(field("upload"));
		Div container = field("container");
		assertNull(container.getWidth());
		assertNull(container.getHeight());
		// After Clear, gallery mode has no tiles to show either.
		menu("Gallery");
		assertTrue(children("display").isEmpty());
	}

	@Test
	public void imagesAreReplacedOrAdded() throws Exception {
		viewer.addImage(picture());
		viewer.setImages(Arrays.asList(picture(), picture()));
		viewer.addImage(picture());
		assertEquals(3, viewer.getImages().size());
		assertEquals(3, children("thumbnails").size());
		// Images added as a BufferedImage get a generated file name, and UUID.fromString throws if
		// that name is not in UUID form.
		UUID.fromString(viewer.getImages().get(2).getFileName());
		GalleryImage a = new GalleryImage("a.png", picture());
		GalleryImage b = new GalleryImage("b.png", picture());
		// setGalleryImages replaces the whole list, and addGalleryImage appends to it. Both keep
		// the GalleryImage objects as given.
		viewer.setGalleryImages(Collections.singletonList(a));
		viewer.addGalleryImage(b);
		assertEquals(Arrays.asList(a, b), viewer.getImages());
		assertEquals(Arrays.asList(a.getThumbnail(), b.getThumbnail()), children("thumbnails"));
		viewer.setGalleryMode(false);
		// Leaving gallery mode shows the first image again.
		assertShown(a.getDisplayImage());
	}

	@Test
	public void sizeFollowsPicture() throws Exception {
		Div container = field("container");
		viewer.addImage(picture());
		// A 400x200 picture in a 600px-wide viewer gives a display max height of 300 (600 * 200 /
		// 400). Adding the 60px thumbnail strip makes the container 360 high.
		assertEquals("600.0px", container.getWidth());
		assertEquals("360.0px", container.getHeight());
		assertEquals("60.0px", this.<Div>field("thumbnails").getHeight());
		Image shown = viewer.getImages().get(0).getDisplayImage();
		assertEquals("600.0px", shown.getMaxWidth());
		assertEquals("300.0px", shown.getMaxHeight());
		viewer.setWidth(null);
		viewer.setHeight("330px");
		viewer.addImage(picture());
		// With no width and a height of 330, the container width is worked out from the height
		// instead.
		assertEquals("550.0px", container.getWidth());
		viewer.setHeight(null);
		viewer.addImage(picture());
		// With neither width nor height set, the container takes the picture's own width of 400.
		assertEquals("400.0px", container.getWidth());
		assertEquals("240.0px", container.getHeight());
	}

	@Test
	public void resourceServesPng() throws Exception {
		viewer.addImage(picture());
		URI uri = new URI(viewer.getImages().get(0).getDisplayImage().getSrc());
		// Finds the StreamResource that the session registered under the image's src URI. It then
		// writes the resource into a buffer and decodes it, to check that the served PNG keeps the
		// 400x200 size.
		StreamResource resource = VaadinSession.getCurrent().getResourceRegistry().getResource(StreamResource.class, uri).get();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		resource.getWriter().accept(bos, VaadinSession.getCurrent());
		BufferedImage served = ImageIO.read(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals(400, served.getWidth());
		assertEquals(200, served.getHeight());
	}

	private static BufferedImage picture() {
		return new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
	}

	private static byte[] encoded(String format) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(picture(), format, bos);
		return bos.toByteArray();
	}

	private static void click(Component component) {
		_fireEvent(component, new ClickEvent<>(component));
	}

	/**
	 * Writes the bytes into the receiver that the viewer set, then fires the succeeded or failed
	 * event and the finished event, as the browser's upload does.
	 */
	private void upload(String fileName, byte[] bytes, boolean succeeded) throws Exception {
		Upload upload = field("upload");
		// The try block closes the receiver's stream before any event is fired, so the viewer has
		// all the bytes when it handles success or failure.
		try (OutputStream out = upload.getReceiver().receiveUpload(fileName, "image/png")) {
			out.write(bytes);
		}
		_fireEvent(upload, succeeded ? new SucceededEvent(upload, fileName, "image/png", bytes.length)
				: new FailedEvent(upload, fileName, "image/png", bytes.length, new IOException()));
		_fireEvent(upload, new FinishedEvent(upload, fileName, "image/png", bytes.length));
	}

	/**
	 * Opens the menu as a click on the menu button does, then clicks the item.
	 */
	private void menu(String caption) throws Exception {
		Button menu = field("menu");
		// The before-open DOM event and the round trip that follows let the ContextMenu open. _get
		// then looks it up in the UI and fails unless exactly one matches.
		_fireDomEvent(menu.getElement(), new DomEvent(menu.getElement(), "vaadin-context-menu-before-open", Json.createObject()));
		MockVaadin.INSTANCE.clientRoundtrip();
		_clickItemWithCaption(_get(ContextMenu.class), caption);
	}

	private void assertShown(Component shown) throws Exception {
		// The whole child list is compared, so the given component must be the only child of the
		// display.
		assertEquals(Collections.singletonList(shown), children("display"));
	}

	private List<Component> children(String name) throws Exception {
		return this.<Div>field(name).getChildren().collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		// Throws NoSuchFieldException if the private field is renamed. The unchecked cast is
		// decided by the caller's target type, and a wrong type fails with a ClassCastException
		// there.
		Field field = GalleryViewer.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(viewer);
	}

}
