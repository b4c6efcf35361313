package oracle.jbo.expr;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;

import oracle.jbo.domain.TypeFactory;

/**
    Node used by the parser/evaluator.
*/
/*
 * Note the NODE_TYP_xxx defined here are broken into 4 groups:
 * 1. NODE_TYP_NONE, NODE_TYP_NULL: These are "special" in that no matter where they appear
 *    in the parse tree, they act as a leaf node, meaning they don't execute any target
 *    object method, and they terminate the parent chain.
 * 2. NODE_TYP_LIMIT_LITERAL_VALUES, NODE_TYP_INTEGER to NODE_TYP_DECIMAL: These behave
 *    like leaf nodes, regardless of where they appear in the tree, except for the one case
 *    of a method call.  When a method call exists at the head of a chain, it is treated
 *    like any other leaf node (no execution of stored method).  Otherwise, it needs to
 *    call the stored method.
 * 3. NODE_TYP_IDENT and NODE_TYP_METHOD_CALL: These types can appear either as leaf nodes
 *    in the parse tree or as non-leaf nodes.  When appearing as a leaf node, the parent
 *    always represents the parent target object (never just a chain of objects).  If they
 *    sweep up other NODE_TYP_IDENT's with them, we refer to the entire "chain" of objects.
 * 4. The remainder of the NODE_TYP_xxx's: These do not ever appear as leaf nodes. They 
 *    are always considered non-leaf nodes.
 */
public class JIParserNode {

    public static final int NODE_TYP_NONE            =  0;  // Unkown node type.
    public static final int NODE_TYP_NULL            =  1;  // null value
    public static final int NODE_TYP_INTEGER         =  2;  // Int value
    public static final int NODE_TYP_STRING          =  3;  // String value
    public static final int NODE_TYP_BOOLEAN         =  4;  // Boolean value
    public static final int NODE_TYP_CHAR            =  5;  // Char value
    public static final int NODE_TYP_DECIMAL         =  6;  // Decimal value

    public static final int NODE_TYP_LIMIT_LITERAL_VALUES = 10;

    public static final int NODE_TYP_IDENT           = 20;  // An identifier
    public static final int NODE_TYP_METHOD_CALL     = 25;  // A method call
    public static final int NODE_TYP_ARRAY           = 26;  // An array reference or array declaration

    public static final int NODE_TYP_NEGATIVE        = 30;  // Take the negative of something
    public static final int NODE_TYP_MULTIPLY        = 40;  // Multiply something
    public static final int NODE_TYP_DIVIDE          = 41;  // Divide something
    public static final int NODE_TYP_MOD             = 42;  // Mod something
    public static final int NODE_TYP_ADD             = 50;  // Add something
    public static final int NODE_TYP_SUBTRACT        = 51;  // Subtract something
    public static final int NODE_TYP_AND             = 60;  // Boolean And
    public static final int NODE_TYP_OR              = 61;  // Boolean Or
    public static final int NODE_TYP_NOT             = 62;  // Boolean Not
    public static final int NODE_TYP_EQ              = 70;  // Boolean ==
    public static final int NODE_TYP_GT              = 71;  // Boolean >
    public static final int NODE_TYP_GE              = 72;  // Boolean >=
    public static final int NODE_TYP_LT              = 73;  // Boolean <
    public static final int NODE_TYP_LE              = 74;  // Boolean <=
    public static final int NODE_TYP_NE              = 75;  // Boolean !=
    public static final int NODE_TYP_REGEXP          = 76;  // Regexp
    public static final int NODE_TYP_ASSIGN          = 80;  // Assignment
    public static final int NODE_TYP_NEW             = 81;  // Use of the "new" operator
    public static final int NODE_TYP_IS_VALID        = 82;  // Use of the isValid() operation
    public static final int NODE_TYP_VAR             = 83;  // A variable

    public static final int NODE_TYP_COMPOUND        = 90;  // compund expression
    public static final int NODE_TYP_IF              = 91;  // if
    public static final int NODE_TYP_WHILE           = 92;  // while
    public static final int NODE_TYP_BEGIN           = 93;  // begin
    public static final int NODE_TYP_END_BLOCK       = 94;  // Only for block
    public static final int NODE_TYP_BEGIN_IF_COND   = 95;  // Only used to help reconstruct infix
    public static final int NODE_TYP_END_IF_COND     = 96;  // ditto
    public static final int NODE_TYP_BEGIN_WHILE_COND= 97;  // ditto
    public static final int NODE_TYP_END_WHILE_COND  = 98;  // ditto

    public static final int NODE_TYP_BEGIN_BLOCK     =101;  // begin block
    public static final int NODE_TYP_ELSE            =102;  // else keyword
    public static final int NODE_TYP_DECLARE         =103;  // Variable declaration
    public static final int NODE_TYP_IS              =104;  // The boolean operator " is " used for identity comparison of objects
    
    /*
     * All fields here
     */
    private JIExpr mExpr;
    private int mNodeType;
    private boolean mIsRValue;
    private JIParserNode mParent;
    private JIParserNode mLeftChild;
    private JIParserNode mRightChild;
    private String mTokStr;
    private Object mVal;

    private void initFields() {
      mExpr           = null;
      mNodeType       = NODE_TYP_NONE;
      // Nodes start as RValues. Only assignment marks a target as an LValue.
      mIsRValue       = true;
      mParent         = null;
      mLeftChild      = null;
      mRightChild     = null; 
      mTokStr         = null;
      mVal            = null; 
    }
    
    /**
     * This is shared across all nodes. It matches the first method-call or array node when a "new"
     * expression is resolved.
     */
    private static JIByTypeLocator mMethodArrLocator=new JIByTypeLocator(new int[] {NODE_TYP_METHOD_CALL, NODE_TYP_ARRAY});
    
    public JIParserNode( JIExpr expr, int typ, String tokStr, Object val) {
      initFields();
      mExpr=expr;
      mNodeType = typ;
      mTokStr = tokStr;
      mVal = val;
    }

    /*
     * Get the JIExpr corresponding to this node
     */
    public JIExpr getExpr() {
      return mExpr;
    }
    
    /*
     * Gets the type of this node.
     */
    public int getNodeType() {
      return mNodeType;
    }
    
    /*
     * Sets the type of this node.
     */
    public void setNodeType(int newType) {
      mNodeType=newType;
    }
    
    /*
     * Is this node an "RValue" or an "LValue".  An LValue is on the left side
     * of the assignment operator, and thus gets set.
     */
    public boolean isRValue() {
      return mIsRValue;
    }
    
    /*
     * Is this node an "RValue" or an "LValue".  An LValue is on the left side
     * of the assignment operator, and thus gets set.
     */
    public void setIsRValue(boolean newValue) {
      mIsRValue=newValue;
    }
    
    /*
     * Get the String associated with this node.  This is the name of the
     * identifier, if a leaf node.
     */
    public String getString() {
      return mTokStr;
    }
    
    /*
     * Set the String associated with this node.
     */
    public void setString(String s) {
      mTokStr=s;
    }
    
    /*
     * If a leaf node, then this is the value of this node.
     * Otherwise it is the value of the consolidated tree objects.
     * For example the "toString" method of a parent is executed,
     * the "children" chain is called.
     */
    public Object getVal(JIValueSupplier valueSupplier) {
      // Literal node types (NODE_TYP_NULL through NODE_TYP_LIMIT_LITERAL_VALUES, i.e. 1..10) keep
      // their own value in mVal. Every other type, including NODE_TYP_NONE (0), stores its value
      // in the value supplier, keyed by this node.
      int nodeTyp=getNodeType();
      if (nodeTyp>=  JIParserNode.NODE_TYP_NULL && 
          nodeTyp<= JIParserNode.NODE_TYP_LIMIT_LITERAL_VALUES) {
        return mVal;
      }
      return valueSupplier.getExprObjVal(this);
    }

    /*
     * We assume the value is a singular value corresponding to the
     * full tree chain.
     */
    public void setVal(Object value, 
                       JIValueSupplier valueSupplier) {
      valueSupplier.setExprObjVal(this, value);
    }
    
    /*
     * If this node is part of an object "chain", the the parent value
     * is the evaluation of the parent node.
     */
    public Object getParentVal(JIValueSupplier valueSupplier) {
      // A head-of-chain node has no parent, so it gets null. Identifier evaluation treats a null
      // parent value as "not part of a chain".
      return (mParent==null)?null:mParent.getVal(valueSupplier);
    }
    
    /*
     * Get the parent.
     */
    public JIParserNode getParent() {
      return mParent;
    }

    /*
     * Set the parent.
     */
    void setParent(JIParserNode parent) {
      mParent=parent;
    }

    /*
     * Get the left child.
     */
    public JIParserNode getLeftChild() {
      return mLeftChild;
    }

    /*
     * Set the left child.
     */
    public void setLeftChild(JIParserNode child) {
      // A null child throws NullPointerException here. The child's parent link is always kept in
      // step with this link.
      child.setParent(this);
      mLeftChild = child;
    }


    /*
     * Get the right child.
     */
    public JIParserNode getRightChild() {
      return mRightChild;
    }

    /*
     * Set the right child.
     */
    public void setRightChild(JIParserNode child) {
      // As with the left child, a null argument throws, and the parent link is set first.
      child.setParent(this);
      mRightChild = child;
    }
    

    /*
     * If a NODE_TYP_IDENT, then this will return the fully dotted name
     * of the identifier.  Will return null if we are before the last
     * child of the identifier chain.
     */
    public String getFullIdentName() {
      String retVal=null;
      // This recurses only through NODE_TYP_IDENT nodes. For a.b.c it gives "a.b.c", while a
      // method or array node contributes only its own token.
      if (mNodeType==NODE_TYP_IDENT || mNodeType==NODE_TYP_METHOD_CALL || mNodeType==NODE_TYP_ARRAY) {
        String childName=null;
        if (mLeftChild!=null && mNodeType==NODE_TYP_IDENT) {
          childName=mLeftChild.getFullIdentName();
        }
        if (childName!=null) {
          retVal=mTokStr + "." + childName;
        } else {
          retVal=mTokStr;
        }
      }
      return retVal;
    }

    /*
     * We do a simple-minded promotion here:
     * 1) Operands of the same type: Short and Byte become Integer, Float becomes
     *    Double, anything else is left as it is (null is returned).
     * 2) Otherwise, if either is a BigDecimal, the result is BigDecimal.
     * 3) Otherwise, if either is a Double or Float, the result is Double, or
     *    BigDecimal if the other one is a BigInteger.
     * 4) Otherwise, if either is a Long, Integer, Short or Byte, the result is Long.
     * If this routine returns null, no conversion is done.
     */
    static Class promoteType(Object lVal, Object rVal) {
      Class retType=null;

      // A null or String left operand means no promotion, so the operands are used unchanged: a
      // String on the left concatenates with any right value.
      if (lVal==null || lVal instanceof String) {   // Asymetric cases pirmarily for string concatentation
        return null;
      }
      retType=lVal.getClass();
      // This also covers subclasses: isInstance is true when rVal's class extends lVal's. A null
      // rVal is never an instance, so it falls to the mixed-type branch.
      if (retType.isInstance(rVal)) {
        // For example, Short and Short gives Integer, Float and Float gives Double, and Integer
        // and Integer gives null, meaning they are used as they are.
        if (lVal instanceof Short || lVal instanceof Byte) {
          return Integer.class;
        } else if (lVal instanceof Float) {
          return Double.class;
        }
        return null; // Both the same type, not a promoted type.
      } else {
        if (lVal instanceof BigDecimal || rVal instanceof BigDecimal) {
          return BigDecimal.class;
        } else if (lVal instanceof Double || rVal instanceof Double ||
                   lVal instanceof Float  || rVal instanceof Float) {
          // Float or Double mixed with BigInteger becomes BigDecimal rather than Double, so the
          // integer part is not forced into double precision.
          if (lVal instanceof BigInteger || rVal instanceof BigInteger) {
            return BigDecimal.class;
          }
          return Double.class;
        } else if (lVal instanceof Long || rVal instanceof Long || 
                   lVal instanceof Integer|| rVal instanceof Integer ||
                   lVal instanceof Short || rVal instanceof Short || 
                   lVal instanceof Byte || rVal instanceof Byte) {
          // For example, Integer and Long gives Long, and Integer and Short also gives Long, not
          // Integer.
          return Long.class;
        } 
        // Note, we do not deal with the special case of BigInteger,
        // BigInteger->Double (possible something lost), BigInteger->Float (something lost)
      }
      return null;
    }

    protected static void cantConvert(Object rVal, 
                                      String targetTypeName) {
      // The message arguments are the source class name and the target type name. A null rVal
      // throws NullPointerException before the error is built.
      throw new JIEvaluationError(ExprMessageBundle.class,
                                     "36006",
                                     new Object[] {rVal.getClass().getName(), targetTypeName});
    }
    
    public static long convertIntoLong(Object rVal) {
      // This relies on TypeFactory returning a non-null Long. A null result throws
      // NullPointerException on unboxing.
      Long bool=(Long)TypeFactory.getInstance(Long.class,rVal);
      return bool.longValue();
    }
    
    public static int convertIntoInteger(Object rVal) {
      Integer bool=(Integer)TypeFactory.getInstance(Integer.class,rVal);
      return bool.intValue();
    }
    
    public static double convertIntoDouble(Object rVal) {
      Double bool=(Double)TypeFactory.getInstance(Double.class,rVal);
      return bool.doubleValue();
    }
    
    public static String convertIntoString(Object rVal) {
      return (String)TypeFactory.getInstance(String.class,rVal);
    }
    
    public static boolean convertIntoBoolean(Object rVal) {
      Boolean bool=(Boolean)TypeFactory.getInstance(Boolean.class,rVal);
      // Unlike the numeric conversions, a null result from TypeFactory is mapped to false.
      return (bool!=null)?bool.booleanValue():false;
    }
    
    /*
     * Locate a node of the specified type, and if one is found not a part of
     * the specified subnodes, then return it.
     */
    public JIParserNode locateNodeOfType(int[] types,
                                         JIParserNode[] toExclude) {
      return locateNode(new JIByTypeLocator(types), toExclude);
    }
    
    /*
     * Locate a node by some user-defined criteria.
     */
    public JIParserNode locateNode(JIParserNodeLocator locator,
                                   JIParserNode[] toExclude) {
      JIParserNode nd=null;
      // The search is pre-order: this node first, then the whole left subtree, then the right. The
      // first match wins.
      if (locator.nodeQualifies(this, toExclude)) {
        return this;
      }
      if (mLeftChild!=null) {
        nd=mLeftChild.locateNode(locator, toExclude);
      }
      if (nd==null && mRightChild!=null) {
        nd=mRightChild.locateNode(locator, toExclude);
      }
      return nd;
    }
    
    /*
     * Simply perform any binary operation.
     */
    public static Object binaryOperation(Object lVal, Object rVal,
                                         int typ, JIValueSupplier valueSupplier) {
      Object retVal=null;
      //
      // Promote datatypes
      //
      Class targetClass=promoteType(lVal, rVal);
      // Both operands are converted to the promoted class, so after this the left operand's type
      // alone selects the arithmetic branch below.
      if (targetClass!=null) {
        // Convert these objects to the appropriate types.  This may be a no-op.
        lVal=TypeFactory.getInstance(targetClass, lVal);
        rVal=TypeFactory.getInstance(targetClass, rVal);
      }
      // int and long arithmetic wrap on overflow, and division or modulo by zero throws
      // ArithmeticException. Double arithmetic instead yields Infinity or NaN.
      if (lVal instanceof Integer) {
        int iLVal=((Integer)lVal).intValue();
        int iRVal=convertIntoInteger(rVal);
        if (typ==JIParserNode.NODE_TYP_MULTIPLY) {
          retVal=new Integer(iLVal*iRVal);
        } else if (typ==JIParserNode.NODE_TYP_DIVIDE) {
          retVal=new Integer(iLVal/iRVal);
        } else if (typ==JIParserNode.NODE_TYP_MOD) {
          retVal=new Integer(iLVal%iRVal);
        } else if (typ==JIParserNode.NODE_TYP_ADD) {
          retVal=new Integer(iLVal+iRVal);
        } else if (typ==JIParserNode.NODE_TYP_SUBTRACT) {
          retVal=new Integer(iLVal-iRVal);
        }
      } else if (lVal instanceof Long) {
        long iLVal=((Long)lVal).longValue();
        long iRVal=convertIntoLong(rVal);
        if (typ==JIParserNode.NODE_TYP_MULTIPLY) {
          retVal=new Long(iLVal*iRVal);
        } else if (typ==JIParserNode.NODE_TYP_DIVIDE) {
          retVal=new Long(iLVal/iRVal);
        } else if (typ==JIParserNode.NODE_TYP_MOD) {
          retVal=new Long(iLVal%iRVal);
        } else if (typ==JIParserNode.NODE_TYP_ADD) {
          retVal=new Long(iLVal+iRVal);
        } else if (typ==JIParserNode.NODE_TYP_SUBTRACT) {
          retVal=new Long(iLVal-iRVal);
        }
      } else if (lVal instanceof Double) {
        double iLVal=((Double)lVal).doubleValue();
        double iRVal=convertIntoDouble(rVal);
        if (typ==JIParserNode.NODE_TYP_MULTIPLY) {
          retVal=new Double(iLVal*iRVal);
        } else if (typ==JIParserNode.NODE_TYP_DIVIDE) {
          retVal=new Double(iLVal/iRVal);
        } else if (typ==JIParserNode.NODE_TYP_MOD) {
          retVal=new Double(iLVal%iRVal);
        } else if (typ==JIParserNode.NODE_TYP_ADD) {
          retVal=new Double(iLVal+iRVal);
        } else if (typ==JIParserNode.NODE_TYP_SUBTRACT) {
          retVal=new Double(iLVal-iRVal);
        }
      } else if (lVal instanceof BigDecimal) {
        // Modulo gives the BigDecimal remainder.
        if (typ==JIParserNode.NODE_TYP_MULTIPLY) {
          retVal=((BigDecimal)lVal).multiply((BigDecimal)rVal);
        } else if (typ==JIParserNode.NODE_TYP_MOD) {
          retVal=((BigDecimal)lVal).remainder((BigDecimal)rVal);
        } else if (typ==JIParserNode.NODE_TYP_DIVIDE) {
          // The result keeps the scale of the left operand. For example, 7 / 2 at scale 0 gives
          // 3.5, which rounds half up to 4.
          retVal=((BigDecimal)lVal).divide((BigDecimal)rVal,BigDecimal.ROUND_HALF_UP);
        } else if (typ==JIParserNode.NODE_TYP_ADD) {
          retVal=((BigDecimal)lVal).add((BigDecimal)rVal);
        } else if (typ==JIParserNode.NODE_TYP_SUBTRACT) {
          retVal=((BigDecimal)lVal).subtract((BigDecimal)rVal);
        }
      } else if (lVal instanceof String) {
        if (typ==JIParserNode.NODE_TYP_ADD) {
          String sLVal = (String)lVal;
          String sRVal=convertIntoString(rVal);
          retVal=sLVal + sRVal;
        } else {
          throw new JIEvaluationError(ExprMessageBundle.class,
                                         "36007",
                                         new Object[] {new Integer(typ)});
        }
      } else {
        // Types not handled above are passed to the supplier. A null result, or having no
        // supplier, is reported as a syntax error.
        if (valueSupplier!=null) {
          retVal=valueSupplier.binaryOperation(lVal, rVal, typ);
        }
        if (retVal==null) {
          throw new JISyntaxError("Invalid binary operation for "+lVal.getClass().getName());
        }
      }
      return retVal;
    }
    
    /*
     * Evaluate an expression tree using a recursive call.  
     */
    public Object evaluate(JIValueSupplier valueSupplier) {
      Object retVal=null;
      int typ=getNodeType();
      switch (typ) {
                //---------------------------
                // Uninitialized Parser Node
                //---------------------------
        case JIParserNode.NODE_TYP_NONE:
            throw new JIException("Uninitialized parser node type");
                //---------------------------
                // Null value (simply ignored)
                //---------------------------
        case JIParserNode.NODE_TYP_NULL:
            retVal=null;
            break;
        case JIParserNode.NODE_TYP_INTEGER:
        case JIParserNode.NODE_TYP_STRING:
        case JIParserNode.NODE_TYP_BOOLEAN:
        case JIParserNode.NODE_TYP_CHAR:
        case JIParserNode.NODE_TYP_DECIMAL:
                //---------------------------
                // Param values
                //---------------------------
          {
            JIParserNode lChild;
            retVal=getVal(valueSupplier);
            lChild=getLeftChild();
            // A literal followed by a method call passes itself to the method node as the call
            // target. Without a method child, the literal's own value is the result.
            if (lChild!=null && lChild.getNodeType()==JIParserNode.NODE_TYP_METHOD_CALL) {
              //
              // This allows a literal followed by a method call, e.g.
              //   for the string "(3 + Math).min(8,9)".  A string/param followed by
              //   the right of chain method call.  This type of stuff does not 
              //   fit into our object chain recursive calling, so for it, we 
              //   pass the value to the method node, and then call its
              //   evaluate() and return the result.
              //
              lChild.setIsRValue(isRValue());
              lChild.setVal(getVal(valueSupplier), valueSupplier);
              setVal(retVal, valueSupplier);
              retVal=lChild.evaluate(valueSupplier);
            }
          }
          break;
                //---------------------------
                // An Identifier
                //---------------------------
        case JIParserNode.NODE_TYP_IDENT:
        case JIParserNode.NODE_TYP_ARRAY:
          {
            Object nVal=null;
            boolean valueFound = false;
            JIParserNode lChild;
            lChild=getLeftChild();
            // Only the tail of a chain is ever written. Any node with a left child is read as an
            // RValue, even inside an assignment target. For example, in a.b = 5 "a" is read and
            // only "b" is set.
            boolean isRVal=isRValue() || lChild!=null;
            boolean tryClasses=false;
            //
            // If we are not part of a chain (thus no parent to be found), then see
            // if an expression level variable exists.  If so, use that, if not, get
            // or set a context-level one.  If no variable can be read, try to
            // resolve the identifier as a class name.
            //
            Object parentVal = getParentVal(valueSupplier);
            if (parentVal==null) {
              if (isRVal) {
                try {
                  Var varInfo=mExpr.lookupVar(getString(), true);
                  if (varInfo!=null) {
                    nVal=valueSupplier.getExprObjVal(varInfo);
                    valueFound=true;
                  }
                  // When no expression-level variable is declared, the name is read through the
                  // supplier with a null parent, meaning a context-level variable. A JISyntaxError
                  // from either lookup sends evaluation to class-name resolution instead.
                  if (!valueFound) {
                    nVal=valueSupplier.getExprVarVal(getString(),null);
                  }
                  valueFound=true;
                } catch (JISyntaxError ex) {
                  tryClasses=true;
                }
              }
              if (isRVal && tryClasses) {
                String clsName=getString();
                // This builds a dotted class name one identifier at a time, consuming child nodes
                // as it goes. For java.lang.Math.PI it tries "java", then "java.lang", then
                // "java.lang.Math". The first name that resolves stops the loop, and lChild is
                // left pointing at the remaining "PI". If it runs out of identifier children, it
                // throws.
                while (true) {
                  try {
                    nVal=mExpr.findClass(clsName);
                    valueFound=true;
                    break;
                  } catch (ClassNotFoundException ex) {
                    if (lChild==null || lChild.getNodeType()!=JIParserNode.NODE_TYP_IDENT) {
                      throw new JISyntaxError("Identifier " + clsName + " not recognized");
                    }
                    clsName+="."+lChild.getString();
                    lChild = lChild.getLeftChild();
                  }
                }
              }
              if (isRVal && !valueFound) {
                throw new JISyntaxError("Identifier " + getString() + " not recognized");
              }
            } else {
              //
              // If parent is not null, then get or set the field on the
              // parent object.
              //
              String fldName=getString();
              // This writes a field on the parent object. Array nodes are excluded because they
              // write into the array element below, not the field.
              if (!isRVal && typ!=JIParserNode.NODE_TYP_ARRAY) {
                valueSupplier.setExprVarVal(fldName, getVal(valueSupplier), parentVal);
              } else {
                nVal=valueSupplier.getExprVarVal(getString(), parentVal);
              }
            }
            // If undeclared variable, and get here, create a new context level variable
            if (parentVal==null && !isRVal) {
              boolean varFound = false;
              Var varInfo=mExpr.lookupVar(getString(), true);
              if (typ==JIParserNode.NODE_TYP_ARRAY) {
                nVal=(varInfo!=null)?valueSupplier.getExprObjVal(varInfo):valueSupplier.getExprVarVal(getString(),null);
                varFound=true;
              } else if (varInfo!=null) {
                mExpr.setVarVal(getString(), getVal(valueSupplier), valueSupplier);
                varFound=true;
              }
              if (!varFound) {
                valueSupplier.setExprVarVal(getString(), getVal(valueSupplier), parentVal);
              }
            }
            if (typ==JIParserNode.NODE_TYP_ARRAY) {
              // 
              // Evaluate the array index, and check the type.
              //
              Object indxObj=getRightChild().evaluate(valueSupplier);
              // An index that is not an Integer stays at -1. Java array access then throws
              // ArrayIndexOutOfBoundsException.
              int indx=-1;
              if (indxObj instanceof Integer) {
                indx=((Integer)indxObj).intValue();
              } 
              //
              // On a general read, get it, on a general write, set it.
              if (isRVal) {
                // Here nVal must already hold an Object[]. A primitive array or any non-array
                // value makes this cast throw ClassCastException.
                nVal = ((Object[])nVal)[indx];
              } else {
                ((Object[])nVal)[indx] = getVal(valueSupplier);
                // After a write, the node's result is the assigned value, not the array.
                nVal = getVal(valueSupplier);
              }
            }
            if (lChild!=null) {
              if (lChild.getNodeType()==JIParserNode.NODE_TYP_IDENT || 
                  lChild.getNodeType()==JIParserNode.NODE_TYP_METHOD_CALL ||
                  lChild.getNodeType()==JIParserNode.NODE_TYP_ARRAY ||
                  lChild.getNodeType()==JIParserNode.NODE_TYP_STRING) {
                lChild.setIsRValue(isRValue());
                // The order here matters. getVal still returns the value pending for this node,
                // such as the value being assigned, and it is passed down so the tail of the chain
                // receives it. Only after that is this node's slot overwritten with nVal, which
                // the child then reads back as its parent value.
                lChild.setVal(getVal(valueSupplier), valueSupplier);
                // This stores the object resolved at this level so the child's getParentVal
                // returns it.
                setVal(nVal, valueSupplier);
                retVal=lChild.evaluate(valueSupplier);
              }
            } else {
              retVal=nVal;
            }
          }
          break;
                //---------------------------
                // Negative (unary operator)
                //---------------------------
        case JIParserNode.NODE_TYP_NEGATIVE:
          {
            Object nVal;
            nVal = getLeftChild().evaluate(valueSupplier);
            // Only Integer is negated here. Long, Double and other types depend on the supplier's
            // unaryOperation. A null result there throws.
            if (nVal instanceof Integer) {
              retVal=new Integer(-((Integer)nVal).intValue());
            } else {
              //
              // Give user-defined value supplier a chance to handle this
              //
              retVal=valueSupplier.unaryOperation(nVal, typ);
              if (retVal==null) {
                throw new JISyntaxError("Cannot negate value of type "+nVal.getClass().getName());
              }
            }
          }
          break;
                //---------------------------
                // Simple binary operators
                //---------------------------
        case JIParserNode.NODE_TYP_MULTIPLY:
        case JIParserNode.NODE_TYP_DIVIDE:
        case JIParserNode.NODE_TYP_MOD:
        case JIParserNode.NODE_TYP_ADD:
        case JIParserNode.NODE_TYP_SUBTRACT:
          {
            Object lVal;
            Object rVal;
            lVal = getLeftChild().evaluate(valueSupplier);
            rVal = getRightChild().evaluate(valueSupplier);
            retVal=binaryOperation(lVal, rVal, typ, valueSupplier);
          }
          break;
                //---------------------------
                // Boolean Logicals (And, Or, not)
                //---------------------------
        case JIParserNode.NODE_TYP_AND:
        case JIParserNode.NODE_TYP_OR:
          {
            Object lVal;
            Object rVal;
            boolean bLVal;
            boolean bRVal;
            // Both operands are always evaluated, with no short-circuit. Side effects on the right
            // happen even when the left already decides the result.
            lVal = getLeftChild().evaluate(valueSupplier);
            rVal = getRightChild().evaluate(valueSupplier);
            // A value that converts to a null Boolean counts as false.
            bLVal = convertIntoBoolean(lVal);
            bRVal = convertIntoBoolean(rVal); 
            if (typ==JIParserNode.NODE_TYP_AND) {
              boolean z = bLVal&&bRVal;
              retVal=new Boolean(z);
            } else if (typ==JIParserNode.NODE_TYP_OR) {
              boolean z = bLVal||bRVal;  // this is different than logical op in java!
              retVal=new Boolean(z);
            }
          }
          break;
        case JIParserNode.NODE_TYP_NOT:
          {
            Object nVal;
            nVal = getLeftChild().evaluate(valueSupplier);
            boolean bNVal = convertIntoBoolean(nVal); 
            retVal=new Boolean(!bNVal);
          }
          break;
                //---------------------------
                // Comparison Operators
                //---------------------------
        case JIParserNode.NODE_TYP_EQ:
        case JIParserNode.NODE_TYP_GT:
        case JIParserNode.NODE_TYP_GE:
        case JIParserNode.NODE_TYP_LT:
        case JIParserNode.NODE_TYP_LE:
        case JIParserNode.NODE_TYP_NE:
        case JIParserNode.NODE_TYP_REGEXP:
          {
            Object lVal;
            Object rVal;
            lVal = getLeftChild().evaluate(valueSupplier);
            // For a regexp, the left value is converted with toString so that any non-null object
            // can be matched through the String branch.
            if (typ==JIParserNode.NODE_TYP_REGEXP && lVal!=null) {
              lVal = lVal.toString();
            }
            rVal = getRightChild().evaluate(valueSupplier);
            // With a null operand, == and != compare by reference, so null == null is true.
            // Ordering and regexp comparisons follow the expression's null-comparison setting.
            if (lVal==null || rVal==null) {
              if (typ==JIParserNode.NODE_TYP_EQ) {
                retVal=new Boolean(lVal==rVal);
              } else if (typ==JIParserNode.NODE_TYP_NE) {
                retVal=new Boolean(lVal!=rVal);
              } else {
                // 0: throw, 1: false, otherwise true
                int nullComp=mExpr.getNullComparison();
                if (nullComp==0) {
                  throw new JISyntaxError("Invalid comparison operation involving null's");
                } else if (nullComp==1) {
                  retVal=new Boolean(false);
                } else {
                  retVal=new Boolean(true);
                }
              }
            } else if (lVal instanceof Integer) {
              int iLVal=((Integer)lVal).intValue();
              int iRVal=convertIntoInteger(rVal);
              if (typ==JIParserNode.NODE_TYP_EQ) {
                retVal=new Boolean(iLVal==iRVal);
              } else if (typ==JIParserNode.NODE_TYP_GT) {
                retVal=new Boolean(iLVal>iRVal);
              } else if (typ==JIParserNode.NODE_TYP_GE) {
                retVal=new Boolean(iLVal>=iRVal);
              } else if (typ==JIParserNode.NODE_TYP_LT) {
                retVal=new Boolean(iLVal<iRVal);
              } else if (typ==JIParserNode.NODE_TYP_LE) {
                retVal=new Boolean(iLVal<=iRVal);
              } else if (typ==JIParserNode.NODE_TYP_NE) {
                retVal=new Boolean(iLVal!=iRVal);
              } else {
                throw new JISyntaxError("Invalid comparison operation for Integer's");
              }
            } else if (lVal instanceof Long) {
              long iLVal=((Long)lVal).longValue();
              long iRVal=convertIntoLong(rVal);
              if (typ==JIParserNode.NODE_TYP_EQ) {
                retVal=new Boolean(iLVal==iRVal);
              } else if (typ==JIParserNode.NODE_TYP_GT) {
                retVal=new Boolean(iLVal>iRVal);
              } else if (typ==JIParserNode.NODE_TYP_GE) {
                retVal=new Boolean(iLVal>=iRVal);
              } else if (typ==JIParserNode.NODE_TYP_LT) {
                retVal=new Boolean(iLVal<iRVal);
              } else if (typ==JIParserNode.NODE_TYP_LE) {
                retVal=new Boolean(iLVal<=iRVal);
              } else if (typ==JIParserNode.NODE_TYP_NE) {
                retVal=new Boolean(iLVal!=iRVal);
              } else {
                throw new JISyntaxError("Invalid comparison operation for Long's");
              }
            } else if (lVal instanceof String) {
              String sLVal=(String)lVal;
              String sRVal=convertIntoString(rVal);
              if (typ==JIParserNode.NODE_TYP_EQ) {
                // This is a lexicographic compareTo, so "10" < "9" is true.
                retVal=new Boolean(sLVal.compareTo(sRVal)==0);
              } else if (typ==JIParserNode.NODE_TYP_GT) {
                retVal=new Boolean(sLVal.compareTo(sRVal)>0);
              } else if (typ==JIParserNode.NODE_TYP_GE) {
                retVal=new Boolean(sLVal.compareTo(sRVal)>=0);
              } else if (typ==JIParserNode.NODE_TYP_LT) {
                retVal=new Boolean(sLVal.compareTo(sRVal)<0);
              } else if (typ==JIParserNode.NODE_TYP_LE) {
                retVal=new Boolean(sLVal.compareTo(sRVal)<=0);
              } else if (typ==JIParserNode.NODE_TYP_NE) {
                retVal=new Boolean(sLVal.compareTo(sRVal)!=0);
              } else if (typ==JIParserNode.NODE_TYP_REGEXP) {
                retVal = new Boolean(valueSupplier.isRegExpMatch(sLVal, sRVal));
              } else {
                throw new JISyntaxError("Invalid comparison operation for String's");
              }
            } else if (lVal instanceof Boolean) {
              boolean bLVal=((Boolean)lVal).booleanValue();
              boolean bRVal=convertIntoBoolean(rVal);
              if (typ==JIParserNode.NODE_TYP_EQ) {
                retVal=new Boolean(bLVal==bRVal);
              } else if (typ==JIParserNode.NODE_TYP_NE) {
                retVal=new Boolean(bLVal!=bRVal);
              } else {
                throw new JISyntaxError("Invalid comparison operation for Boolean's");
              }
            } else {
              // Double, BigDecimal and other types are compared by the supplier, and its result is
              // returned as is.
              retVal=valueSupplier.compareValues(lVal, rVal, typ);
            }
          }
          break;
                //---------------------------
                // Assignment operator
                //---------------------------
        case JIParserNode.NODE_TYP_ASSIGN:
          {
            Object nVal;
            // The right side is evaluated before the left is marked as an LValue. This order lets
            // a chain on the left read its intermediate objects normally. The left child is then
            // given the value and evaluated, which performs the store. The assignment expression
            // itself yields the assigned value.
            nVal = getRightChild().evaluate(valueSupplier);
            getLeftChild().setIsRValue(false);
            getLeftChild().setVal(nVal, valueSupplier);
            getLeftChild().evaluate(valueSupplier);
            retVal=nVal;
          }
          break;
                //---------------------------
                // "new" operator
                //---------------------------
        case JIParserNode.NODE_TYP_NEW:
          {
            JIParserNode eval;
            // The full dotted name is taken before the method or array node is located. The
            // located node's own token is then replaced with it, so "new java.util.Date()" calls
            // the constructor of java.util.Date.
            String identName=getRightChild().getFullIdentName();
            //
            // The right chile of a NEW operator is an identifier.  From there, you
            // just grab the full name, and locate an array or a method call.  An
            // array simply extracts the array reference attached as a child node,
            // whereas a method call simply executes the statement.
            //
            eval = getRightChild().locateNode(mMethodArrLocator,null);
            // The search is pre-order and left-first, so the first method call or array node under
            // the identifier chain is used.
            if (eval==null) {
              throw new JISyntaxError("Expecting constuctor call for 'new'");
            }
            if (eval.getNodeType()==JIParserNode.NODE_TYP_METHOD_CALL) {
              ((JIParserNode)eval).setString(identName);
              ((JIParserMethodNode)eval).setCons(true);
              retVal=eval.evaluate(valueSupplier);
            } else {
              Object indxObj = eval.getRightChild().evaluate(valueSupplier);
              // A non-Integer size stays at -1, and Array.newInstance then throws
              // NegativeArraySizeException.
              int numEnts=-1;
              if (indxObj instanceof Integer) {
                numEnts=((Integer)indxObj).intValue();
              }
              try {
                retVal=Array.newInstance(mExpr.findClass(identName), numEnts);
              } catch (ClassNotFoundException ex) {
                throw new JISyntaxError("Class "+identName+" not found");
              }
            }
            // This continues the chain after the constructor or array creation, e.g. new X().m(),
            // using the same handoff as an identifier chain.
            JIParserNode lChild=eval.getLeftChild();
            if (lChild!=null) {
              lChild.setIsRValue(isRValue());
              lChild.setVal(getVal(valueSupplier), valueSupplier);
              setVal(retVal, valueSupplier);
              retVal=lChild.evaluate(valueSupplier);
            }
          }
          break;
                //---------------------------
                // An Isvalid test
                //---------------------------
        case JIParserNode.NODE_TYP_IS_VALID:
          // Only JISyntaxError counts as invalid. Any other exception from the operand still
          // propagates.
          try {
            // Simply evaluate left child node, and return false if exception thrown
            getLeftChild().evaluate(valueSupplier);
            retVal=new Boolean(true);
          } catch (JISyntaxError ex) {
            retVal=new Boolean(false);
          }
          break;
                //---------------------------
                // A variable declaration
                //---------------------------
        case JIParserNode.NODE_TYP_VAR:
          // A declaration without an initializer leaves the variable untouched here.
          if (getRightChild()!=null) {
            Object nVal=getRightChild().evaluate(valueSupplier);
            mExpr.setVarVal(getString(), nVal, valueSupplier);
          }
          break;
                //---------------------------
                // While Loop
                //---------------------------
        case JIParserNode.NODE_TYP_WHILE:
          // The condition is re-evaluated before every pass. A condition that never becomes false
          // never returns.
          while (true) {
            Object cond;
            boolean bCond;
            cond=getLeftChild().evaluate(valueSupplier);
            // A condition that converts to a null Boolean ends the loop.
            bCond=convertIntoBoolean(cond);
            if (!bCond) {
              break;
            }
            getRightChild().evaluate(valueSupplier);
          }
          break;
                //---------------------------
                // Boolean identity operator
                //---------------------------
        case JIParserNode.NODE_TYP_IS:
          {
            Object lVal;
            Object rVal;
            lVal = getLeftChild().evaluate(valueSupplier);
            rVal = getRightChild().evaluate(valueSupplier);
            // This compares by reference identity, not equals, so two equal but distinct objects
            // give false.
            retVal=new Boolean(lVal==rVal);
          }
          break;
        default:
            throw new JIException("Unknown parser node type " + typ);
      }
      return retVal;
    }

    /*
     * Utility function for creating indenting for debugging purposes.
     */
    public String indent(int lev) {
      String retVal="";
      // Each level adds three spaces.
      for (int j=0;j<lev;j++) {
        retVal+="   ";
      }
      return retVal;
    }

    /*
     * Utility function for displaying the tree.
     */
    public String toString(int lev, String header) {
      String retVal = indent(lev);
      String clsName = getClass().getName();
      int indx;
      // This keeps only the simple class name, so subclasses such as method nodes show their own
      // name.
      if ((indx = clsName.lastIndexOf('.'))>=0) {
         clsName = clsName.substring(indx+1);
      }
      retVal+=header + clsName
        + ": [" + mTokStr + "] ";
      retVal+="typ="+mNodeType;
      retVal+=", rval="+mIsRValue+"\n";
      if (mLeftChild==null) {
        retVal+=indent(lev+1)+"LeftChild is null\n";
      } else {
        String childStr;
        childStr=mLeftChild.toString(lev+1, "LeftChild is ");
        retVal+=childStr;
      }
      if (mRightChild==null) {
        retVal+=indent(lev+1)+"RightChild is null\n";
      } else {
        String childStr;
        childStr=mRightChild.toString(lev+1, "RightChild is ");
        retVal+=childStr;
      }
      return retVal;
    }

    /*
     * Nice toString representation of the object.
     */
    @Override
    public String toString() {
      return toString(0, "");
    }
}
