/*
 * Exposes read-only GET endpoints under /api/history, registered only when the Spring dev profile
 * is active, that dump history data from DebugHistoryService as pretty-printed JSON. Each handler
 * passes its path values (and, where present, the limit) to one export method and serializes the
 * result straight into the servlet response stream through the injected ObjectMapper, which is why
 * the handlers return void. The project route takes no limit, the model and model-object routes
 * require one, and the commit route reads a master commit by integer version.
 */
package fr.brarivan.perseus.server.app.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.app.services.debug.DebugHistoryService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/history")
@Profile("dev")
public class DebugHistoryController {

	private final ObjectMapper objectMapper;
	private final DebugHistoryService debugHistoryService;

	public DebugHistoryController(ObjectMapper objectMapper, DebugHistoryService debugHistoryService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.debugHistoryService = Objects.requireNonNull(debugHistoryService);
	}

	/**
	 * Shares its Java name with the next handler; Spring tells them apart by path, since this
	 * route has a single segment after /api/history.
	 */
	@GetMapping(path = "/{projectId}", produces = "application/json")
	public void getModelHistory(@PathVariable("projectId") String projectId, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {

		Map<Object, Object> history = this.debugHistoryService.exportProjectHistory(projectId);

		this.objectMapper.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), history);
	}

	/**
	 * Because limit is required, a request without it is rejected by Spring before this method
	 * runs; a non-numeric modelId or limit is likewise rejected at binding, and the limit value is
	 * passed on without range checks.
	 */
	@GetMapping(path = "/{projectId}/{modelId}", produces = "application/json")
	public void getModelHistory(@PathVariable("projectId") String projectId, @PathVariable("modelId") long modelId,
			@RequestParam(required = true) Integer limit, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		this.objectMapper.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(),
				this.debugHistoryService.exportModelHistory(projectId, modelId, limit));
	}

	@GetMapping(path = "/{projectId}/{modelId}/{objectId}", produces = "application/json")
	public void getModelObjectHistory(@PathVariable("projectId") String projectId,
			@PathVariable("modelId") long modelId, @PathVariable("objectId") String objectId,
			@RequestParam(required = true) Integer limit, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		this.objectMapper.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(),
				this.debugHistoryService.exportModelObjectHistory(projectId, modelId, objectId, limit));
	}

	/**
	 * Only the literal segment master matches this route, so a URL with any other branch name
	 * there does not reach this handler.
	 */
	@GetMapping(path = "/commit/{projectId}/master/{version}", produces = "application/json")
	public void getMasterCommit(@PathVariable("projectId") String projectId, @PathVariable("version") int version,
			HttpServletRequest req, HttpServletResponse resp) throws IOException {
		this.objectMapper.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(),
				this.debugHistoryService.exportCommit(projectId, version));
	}

}
