// Stand-in for Jade's snownee.jade.api.ui.IElement: one drawable piece of a tooltip.
package snownee.jade.api.ui;

/** A drawable tooltip element. */
public interface IElement {
}
