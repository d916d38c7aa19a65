/*
 * Stores uploaded icons keyed by the SHA-1 hex digest of their bytes and turns icon hashes into
 * URL paths. getIconURL returns "/icons/<hash>" only when the repository holds that hash.
 * Otherwise each path method falls back to a static image: a fixed model image, or a gif named
 * after the metaclass.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IIcon;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.repositories.IIconRepository;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.graphql.IconData;
import fr.brarivan.perseus.server.services.api.graphql.UploadIconsInput;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IconService implements IIconService {

	final static Logger LOGGER = LoggerFactory.getLogger(IconService.class);

	@Autowired
	private IPerseusFactory perseusFactory;

	@Autowired
	private IIconRepository iconRepository;

	@Autowired
	private IMetaclassRegistry mcRegistry;

	@Override
	public IIcon getIcon(String iconHash) {
		// Optional.get throws NoSuchElementException when no icon has this hash.
		return this.iconRepository.findById(iconHash).get();
	}

	@Override
	public List<String> checkIcons(List<String> hashes) {
		return this.iconRepository.checkIcons(hashes);
	}

	@Override
	public void uploadIcons(UploadIconsInput input) {
		// Every icon is converted and hashed first, then all are saved in a single saveAll call.
		this.iconRepository.saveAll(input.iconsData().stream()
				.map(this::toIcon)
				.toList());
	}

	private IIcon toIcon(IconData iconData) {

		byte[] data = iconData.data();

		IIcon icon = this.perseusFactory.newIcon();
		icon.setMimeType(iconData.mimeType());
		icon.setData(data);
		icon.setWidth(iconData.width());
		icon.setHeight(iconData.height());
		// The key comes from the raw bytes, so identical images get the same hash.
		icon.setHash(computeHash(data));

		return icon;
	}

	/**
	 * Adding 0x100 to each unsigned byte forces three hex digits, and substring(1) keeps the last
	 * two. For example, byte 0x0a becomes 0x10a, then "10a", then "0a". A 20-byte digest therefore
	 * gives 40 lowercase hex characters.
	 */
	public static String computeHash(byte[] data) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			md.update(data);
			byte[] digest = md.digest();
			StringBuilder hashBuilder = new StringBuilder(digest.length);
			for (int i = 0; i < digest.length; i++) {
				hashBuilder.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
			}
			return hashBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run.
			throw new IllegalStateException("SHA-1 algorithm should be supported");
		}
	}

	@Override
	public String getModelIconPath(String iconHash) {
		return getIconURL(iconHash).orElse("/static/images/model.png");
	}

	@Override
	public String getIconPath(String iconHash, long metaclassUid) {
		// orElse evaluates its argument first, so the metaclass lookup runs even when a stored
		// icon is found. An unknown uid falls back to the unknown-type image.
		return getIconURL(iconHash).orElse(this.mcRegistry.getMetaclassByUid(metaclassUid)
				.map(mc -> String.format("/static/icons/%s.gif", mc.getName())).orElse("/static/images/UnknownType.png"));
	}

	@Override
	public String getIconPath(String iconHash, String metaclassName) {
		// The metaclass name is put into the path as given, without checking the registry.
		return getIconURL(iconHash).orElse(String.format("/static/icons/%s.gif", metaclassName));
	}

	private Optional<String> getIconURL(String iconHash) {
		// A null hash short-circuits before existsById and gives an empty result.
		return Optional.ofNullable(iconHash != null && this.iconRepository.existsById(iconHash) ? String.format("/icons/%s", iconHash) : null);
	}
}
