package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.IImage;
import fr.brarivan.perseus.server.ImageID;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.server.ResponseStatusException;

/**
 * Requests controller to modeler images.
 */
@Controller
@RequestMapping(path = "/image")
public class ImageController {

	private final IImageRepository imageRepository;
	private final IProjectAccessLevelService projectAccessLevelService;
	private final IModelRepository modelRepository;

	public ImageController(IImageRepository imageRepository, IProjectAccessLevelService projectAccessLevelService, IModelRepository modelRepository) {
		this.imageRepository = Objects.requireNonNull(imageRepository);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.modelRepository = Objects.requireNonNull(modelRepository);
	}

	/**
	 * Send the image as stream for display.
	 * <p>
	 * The stored MIME type is only set as content type when it is a known one.
	 *
	 * @param projectId
	 *            the project owning the model, read access is required
	 * @param modelUid
	 *            the model owning the image, which must belong to the project
	 * @param hash
	 *            the hash of the image
	 * @param response
	 *            the response receiving the image data
	 * @throws IOException
	 *             if the image cannot be written
	 */
	@GetMapping("/{projectId}/{modelUid}/{hash}")
	@PreAuthorize("isAuthenticated()")
	public void image(@PathVariable("projectId") String projectId, @PathVariable("modelUid") long modelUid, @PathVariable("hash") String hash,
			HttpServletResponse response) throws ServletException, IOException {

		this.projectAccessLevelService.checkAccessLevel(projectId, "READ");
		IImage image = this.modelRepository.findById(modelUid).filter(model -> projectId.equals(model.getProjectId()))
				.flatMap(model -> this.imageRepository.findById(new ImageID(modelUid, hash))).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));

		if (image.hasKnownMimeType()) {
			response.setContentType(image.getMimeType());
		}

		response.setHeader("Cache-Control", "private");
		response.getOutputStream().write(image.getData());
		response.getOutputStream().flush();
	}

}
