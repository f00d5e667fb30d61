package org.vaadin.matthias;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;

/**
 * The example page, started with mvn jetty:run.
 */
@Route("")
public class DemoView extends Div {

	public DemoView() {
		GalleryViewer galleryViewer = new GalleryViewer();
		galleryViewer.setWidth("600px");
		add(galleryViewer);
	}

}
