/*
 * An empty template model; the template binds no properties.
 */
package org.vaadin.matthias;

import com.vaadin.flow.templatemodel.TemplateModel;

public interface GalleryViewerModel extends TemplateModel {
}
