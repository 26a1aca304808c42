package com.valsaria.common.sparkplug.template;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.Template;

/**
 * Template definitions of one payload and the definitions each one uses (through its template
 * instance members). sort() orders them so that every definition comes after those it uses.
 */
public class TemplateGraph {

	private final List<Metric> nodes = new ArrayList<>();
	/**
	 * Several definitions may share a name; a reference to that name depends on all of them.
	 */
	private final Map<String, List<Metric>> nodesByName = new LinkedHashMap<>();

	/**
	 * Adds a template definition metric (its value is a Template with isDefinition() true).
	 */
	public void addNode(Metric metric) {
		nodes.add(metric);
		nodesByName.computeIfAbsent(metric.getName(), name -> new ArrayList<>()).add(metric);
	}

	/**
	 * Returns the definitions, each after the definitions it refers to, otherwise in the order
	 * added. References to definitions not in the graph are ignored.
	 *
	 * @throws IllegalStateException if definitions refer to each other in a cycle
	 */
	public List<Metric> sort() {
		List<Metric> sorted = new ArrayList<>(nodes.size());
		// Keyed by instance, so two added metrics are tracked apart whatever Metric.equals says.
		Map<Metric, Boolean> visited = new IdentityHashMap<>(); // false: in progress, true: done
		for (Metric node : nodes) {
			visit(node, visited, sorted);
		}
		return sorted;
	}

	private void visit(Metric node, Map<Metric, Boolean> visited, List<Metric> sorted) {
		Boolean state = visited.get(node);
		if (Boolean.TRUE.equals(state)) {
			return;
		}
		// FALSE means the node is still on the current path, so meeting it again is a cycle; a
		// definition that refers to itself throws too.
		if (Boolean.FALSE.equals(state)) {
			throw new IllegalStateException("Template definitions refer to each other in a cycle at '" + node.getName() + "'");
		}
		visited.put(node, Boolean.FALSE);
		for (String ref : getReferences(node)) {
			List<Metric> refNodes = nodesByName.get(ref);
			if (refNodes != null) {
				for (Metric refNode : refNodes) {
					visit(refNode, visited, sorted);
				}
			}
		}
		visited.put(node, Boolean.TRUE);
		// Added only after everything it refers to. For example, if A uses B and A is added first,
		// the result is B, A.
		sorted.add(node);
	}

	private static List<String> getReferences(Metric node) {
		List<String> refs = new ArrayList<>();
		// The value must be a Template or null; any other value makes this cast throw.
		Template template = (Template) node.getValue();
		if (template != null && template.getMetrics() != null) {
			for (Metric member : template.getMetrics()) {
				// Only members of data type Template that carry a value count as references.
				if (MetricDataType.Template.equals(member.getDataType()) && member.getValue() != null) {
					String ref = ((Template) member.getValue()).getTemplateRef();
					if (ref != null) {
						refs.add(ref);
					}
				}
			}
		}
		return refs;
	}
}
