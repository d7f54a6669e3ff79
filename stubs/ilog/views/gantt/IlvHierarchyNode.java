// Stand-in for the Gantt charting library's row node type (ilog.views.gantt.IlvHierarchyNode).
package ilog.views.gantt;

public interface IlvHierarchyNode {
}
