/*
 * Wraps a Tahu Template under a name so that template definitions can be compared by their metric
 * names and data types, ignoring metric order and values. equals, hashCode and toString all view
 * metrics through the inner TemplateDefinitionMetric, which keeps only the name and data type.
 * equals looks up each of this template's metrics by name in the other template and logs a warning
 * showing both definitions when they differ.
 */
package com.valsaria.chariot.sparkplug;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackableTemplateDefinition {
    
    /**
     * Shared by all instances; equals writes its collision warnings here.
     */
    static final Logger logger = LoggerFactory.getLogger(TrackableTemplateDefinition.class);
    
    private final String name;
    /**
     * Only the metric list of this template is used by the class.
     */
    private final Template template;
    
    public TrackableTemplateDefinition(String name, Template template) {
        this.name = name;
        this.template = template;
    }
    
    /**
     * Two definitions are equal when their templates have the same number of metrics and each
     * metric here has a same-named metric in the other with the same data type; the definitions'
     * names are not compared. For example, [a:Int32, b:String] equals [b:String, a:Int32], while
     * [a:Int32] and [a:Int64] differ and trigger the warnings.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TrackableTemplateDefinition other)) {
            return false;
        }

        List<Metric> otherMetrics = other.template.getMetrics();
        boolean status = true;
        // The loop below only walks this template's metrics, so the size check is what stops the
        // other template from passing with extra metrics.
        if (this.template.getMetrics().size() != otherMetrics.size()) {
            status = false;
        }

        if (status) {
            for (Metric metric : this.template.getMetrics()) {
                // Looking metrics up by name makes the comparison order-insensitive. A metric with
                // a null or empty name never finds a match, so such a template is not equal to any
                // other instance.
                TemplateDefinitionMetric otherMetric = getMetric(metric.getName(), other.template);
                if (otherMetric == null || !otherMetric.equals(new TemplateDefinitionMetric(metric))) {
                    status = false;
                    break;
                }
            }
        }

        // Every false result past the type check logs here, naming this definition and printing
        // both definitions through toString.
        if (!status) {
            logger.warn("Template definition collision detected for: {}.", name);
            logger.warn("Tracked template definition: {} is not equal to one obtained from NBIRTH: {}", this, other);
        }
        
        return status;
    }
    
   
    /**
     * The hash is order-insensitive, like equals. Two definitions with the same metrics in a
     * different order hash the same.
     */
    @Override
    public int hashCode() {
        int result = 1;
        for (Metric metric : this.template.getMetrics()) {
            // The hash adds per-metric hashes, so list order does not matter. For example, hashes
            // h1 and h2 give 1+h1+h2.
            result += new TemplateDefinitionMetric(metric).hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        // Builds text of the form "name: [..], [..]", with one bracketed entry per metric in list
        // order.
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(": ");
        List<TemplateDefinitionMetric> metrics = this.getMetrics();
        
        for (TemplateDefinitionMetric metric : metrics) {
            sb.append(metric.toString()).append(", ");
        }
        // remove last comma if metrics is not empty
        if (!metrics.isEmpty()) {
            // Drops the ", " appended after the last metric; with no metrics the result is just
            // the name followed by ": ".
            sb.setLength(sb.length() - 2);
        }
        return sb.toString();
    }
    
    public String getName() {
        return name;
    }

    public Template getTemplate() {
        return template;
    }
    
    /**
     * Wraps each metric so that toString prints only its name and data type.
     */
    private List<TemplateDefinitionMetric> getMetrics() {
        List<TemplateDefinitionMetric> ret = new ArrayList<>();
        this.template.getMetrics().forEach(metric -> ret.add(new TemplateDefinitionMetric(metric)));
        return ret;
    }

    /**
     * Returns a wrapper for the first metric in template whose name equals name. It returns null
     * when there is no such metric, when the list is null or empty, or when name is null or empty.
     * If names repeat, later duplicates are never seen.
     */
    private TemplateDefinitionMetric getMetric(String name, Template template) {
        List<Metric> metrics = template.getMetrics();
        if (metrics == null || metrics.isEmpty() || name == null || name.isEmpty()) {
            return null;
        }
        TemplateDefinitionMetric ret = null;
        for (Metric metric : metrics) {
            if (name.equals(metric.getName())) {
                ret = new TemplateDefinitionMetric(metric);
                break;
            }
        }
        return ret;
    }
    
    /**
     * Views a metric by name and data type only, giving the value equality that the outer equals
     * and hashCode rely on; value, properties and other metric fields are ignored.
     */
    public class TemplateDefinitionMetric {
        private Metric metric;
        
        public TemplateDefinitionMetric(Metric metric) {
            this.metric = metric;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof TemplateDefinitionMetric other)) {
                return false;
            }
            // A null name matches only another null name.
            if (this.metric.getName() == null) {
                if (other.metric.getName() != null) {
                    return false;
                }
            } else if (!this.metric.getName().equals(other.metric.getName())) {
                return false;
            }
            // Data types are compared with ==, so two metrics with the same name but different
            // types are unequal.
            return this.metric.getDataType() == other.metric.getDataType();
        }
        
        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, with null counting as 0, so equal
            // wrappers hash alike and the outer sum stays consistent with the outer equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((metric.getName() == null) ? 0 : metric.getName().hashCode());
            result = prime * result + ((metric.getDataType() == null) ? 0 : metric.getDataType().hashCode());
            return result;
        }
        
        @Override
        public String toString() {
            // The output has the form [name: <name>, Data Type: <type>].
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            
            sb.append("name: ").append(metric.getName());
            sb.append(", ").append("Data Type: ").append(metric.getDataType());
            
            sb.append(']');
            return sb.toString();
        }
    }
    
}
