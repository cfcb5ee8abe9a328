/*
 * Both constructors delegate straight to NamedObject, with or without a name.
 */
package unnamed;

public final class TextNode extends NamedObject {
   public TextNode() {
      super();
   }

   public TextNode(String name) {
      super(name);
   }
}
