package ObtaNex.tools;

import ObtaNex.core.DomainConcept;
import ObtaNex.core.DomainElement;
import ObtaNex.core.DomainFeature;
import ObtaNex.core.PrimitiveType;
import ObtaNex.core.UmlAttribute;
import ObtaNex.core.UmlClass;
import ObtaNex.core.UmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads the UML model (XMI) that the parameter types of an IFML model point to, and the domain
 * model of the IFML model, into the lists that InteractionFlowInitor and CaseGenerator take.
 */
public class UmlModelReader {

	/**
	 * Reads an XML file with external entities and DTDs turned off.
	 */
	public static Element readRoot(File file) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document = reader.read(file);
		return document.getRootElement();
	}

	/**
	 * The UML files that hrefs of the form "x.uml#id" in the IFML model point to, resolved
	 * against the model's folder, each once.
	 */
	public static List<File> getUmlFiles(Element ifmlRoot, File ifmlFile) {
		Set<File> files = new LinkedHashSet<>();
		collectUmlFiles(ifmlRoot, ifmlFile.getAbsoluteFile().getParentFile(), files);
		return new ArrayList<>(files);
	}

	private static void collectUmlFiles(Element element, File folder, Set<File> files) {
		for (String value : new String[] { element.attributeValue("href"), element.attributeValue("classifier"),
				element.attributeValue("structuralFeature") }) {
			if (value != null && value.contains(".uml#")) {
				files.add(new File(folder, value.substring(0, value.indexOf('#'))));
			}
		}
		for (Element child : element.elements()) {
			collectUmlFiles(child, folder, files);
		}
	}

	/**
	 * Classes (with their attributes) and primitive types of a UML model, keyed by xmi:id.
	 */
	public static List<UmlElement> readUml(File umlFile) throws DocumentException {
		List<UmlElement> umlList = new ArrayList<>();
		Map<UmlAttribute, String> attributeTypes = new HashMap<>();
		Element root = readRoot(umlFile);
		readPackage(root, root.attributeValue("name"), umlList, attributeTypes);
		// attribute types are resolved once every element is known
		for (Map.Entry<UmlAttribute, String> entry : attributeTypes.entrySet()) {
			for (UmlElement e : umlList) {
				if (entry.getValue().equals(e.getId())) {
					entry.getKey().setType(e);
				}
			}
		}
		return umlList;
	}

	private static void readPackage(Element parent, String packageName, List<UmlElement> umlList,
			Map<UmlAttribute, String> attributeTypes) {
		for (Element element : parent.elements("packagedElement")) {
			String type = element.attributeValue("type");
			String id = element.attributeValue("id");
			String name = element.attributeValue("name");
			if ("uml:Package".equals(type)) {
				readPackage(element, name, umlList, attributeTypes);
			} else if ("uml:PrimitiveType".equals(type)) {
				umlList.add(new PrimitiveType(id, name, packageName));
			} else if ("uml:Class".equals(type)) {
				UmlClass umlClass = new UmlClass(id, name, packageName);
				umlList.add(umlClass);
				for (Element attributeElement : element.elements("ownedAttribute")) {
					UmlAttribute attribute = new UmlAttribute(attributeElement.attributeValue("id"),
							attributeElement.attributeValue("name"), packageName);
					umlClass.addAttribute(attribute);
					umlList.add(attribute);
					String typeId = getReference(attributeElement, "type");
					if (typeId != null) {
						attributeTypes.put(attribute, typeId);
					}
				}
			}
		}
	}

	/**
	 * The id a reference names, given as an attribute (id) or as a child with an href (file#id).
	 */
	private static String getReference(Element element, String name) {
		String value = element.attributeValue(name);
		Element child = element.element(name);
		if (value == null && child != null) {
			value = child.attributeValue("href");
		}
		if (value != null && value.contains("#")) {
			value = value.substring(value.indexOf('#') + 1);
		}
		return value;
	}

	/**
	 * The domain concepts and features of the IFML model's domainModel, linked to their UML
	 * classifiers and structural features; numbered from 1 in document order.
	 */
	public static List<DomainElement> readDomain(Element ifmlRoot, List<UmlElement> umlList) {
		List<DomainElement> domainList = new ArrayList<>();
		Element domainModel = ifmlRoot.element("domainModel");
		if (domainModel == null) {
			return domainList;
		}
		int interId = 1;
		for (Element element : domainModel.elements("domainElements")) {
			String type = element.attributeValue("type");
			String id = element.attributeValue("id");
			String name = element.attributeValue("name");
			if ("core:DomainConcept".equals(type)) {
				domainList.add(new DomainConcept(id, name, interId++,
						getUmlElement(umlList, getReference(element, "classifier")), null));
			} else if ("core:FeatureConcept".equals(type) || "core:DomainFeature".equals(type)) {
				domainList.add(new DomainFeature(id, name, interId++,
						getUmlElement(umlList, getReference(element, "structuralFeature")), null));
			}
		}
		return domainList;
	}

	private static UmlElement getUmlElement(List<UmlElement> umlList, String id) {
		for (UmlElement e : umlList) {
			if (e.getId() != null && e.getId().equals(id)) {
				return e;
			}
		}
		return null;
	}
}
