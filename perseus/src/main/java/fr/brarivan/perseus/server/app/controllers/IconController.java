/*
 * Serves icon bytes by hash at GET /api/images/icons/{hash} to authenticated users: the icon
 * service supplies the icon, whose MIME type becomes the content type and whose data is written
 * and flushed to the response body.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.IIcon;
import fr.brarivan.perseus.server.services.api.IIconService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Requests controller to modeler icons.
 */
@Controller
@RequestMapping(path = "/api/images/icons")
public class IconController {

	private final IIconService iconService;

	public IconController(IIconService iconService) {
		this.iconService = Objects.requireNonNull(iconService);
	}

	/**
	 * Send the icon as stream for display.
	 */
	@GetMapping("/{hash}")
	@PreAuthorize("isAuthenticated()")
	public void icon(@PathVariable("hash") String iconHash, HttpServletResponse response)
			throws ServletException, IOException {
		IIcon icon = this.iconService.getIcon(iconHash);

		response.setContentType(icon.getMimeType());
		// private lets the browser cache the icon while keeping shared caches from storing it.
		response.setHeader("Cache-Control", "private");
		response.getOutputStream().write(icon.getData());
		// Flushing commits the response, so any header set after this point would no longer reach
		// the client.
		response.getOutputStream().flush();
	}

}
