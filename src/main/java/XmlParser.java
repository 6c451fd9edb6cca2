/**
 * Parses an XML stream one character at a time into a tree of XmlElement nodes and reports element
 * boundaries to the JabberClient. mode picks the routine that reads the character (tag structure,
 * text, a name, a quoted value or whitespace), while state tracks the position inside a tag. A
 * routine returns true when it consumed the character, false to rerun the loop on it under the new
 * mode or state. flushToken stores each token as chosen by bufferTarget; onStreamStart fires when
 * a start tag closes with '>' and onNodeEnd when a node ends.
 */
public final class XmlParser
{
    public JabberClient handler;
    public StringBuffer textBuffer;
    public int state;
    public boolean inElement;
    public char currentChar;
    public Character currentCharObject;
    public XmlElement currentNode;
    public String attributeName;
    /**
     * Where flushToken stores the next token: 0 tag name, 1 attribute name, 2 attribute value, 3
     * element text.
     */
    public int bufferTarget;
    /**
     * Set by a backslash inside a quoted value, so the next character, a quote included, is kept
     * literally.
     */
    public boolean escaped = false;
    public int mode = 0;

    public XmlParser(JabberClient handler, JabberClient unused)
    {
        this.handler = handler;
        state = 0;
        inElement = false;
        mode = 0;
        textBuffer = new StringBuffer();
        currentNode = null;
    }

    /**
     * Each call consumes exactly one character; the loop repeats until some step returns true.
     * feedChar runs the same loop.
     */
    public final void feed(int code)
    {
        currentChar = (char)code;
        currentCharObject = new Character(currentChar);
        boolean done = false;
        do
        {
            boolean result;
            switch (mode)
            {
                case 0:
                    result = stepTag();
                    break;
                case 1:
                    result = stepText();
                    break;
                case 2:
                    result = stepName();
                    break;
                case 3:
                case 4:
                    result = stepValue();
                    break;
                case 5:
                    result = stepSpace();
                    break;
                default:
                    continue;
            }
            done = result;
        } while(!done);
    }

    public final void feedChar(int code)
    {
        currentChar = (char)code;
        currentCharObject = new Character(currentChar);
        int unused = 0;
        boolean done = false;
        do
        {
            boolean result;
            switch (mode)
            {
                case 0:
                    result = stepTag();
                    break;
                case 1:
                    result = stepText();
                    break;
                case 2:
                    result = stepName();
                    break;
                case 3:
                case 4:
                    result = stepValue();
                    break;
                case 5:
                    result = stepSpace();
                    break;
                default:
                    continue;
            }
            done = result;
        } while(!done);
    }

    private boolean stepTag()
    {
        boolean ok = true;
        int isAlpha = (currentChar >= 'a' && currentChar <= 'z' ? 1 : 0) | (currentChar >= 'A' && currentChar <= 'Z' ? 1 : 0);
        int isSpace = (currentChar == ' ' ? 1 : 0) | (currentChar == '\n' ? 1 : 0) | (currentChar == '\t' ? 1 : 0) | (currentChar == '\r' ? 1 : 0);
        XmlParser self;
        int next;
        switch (state)
        {
            case 0:
                // Outside a tag only '<' is acted on, so characters after a closing tag and before
                // the next '<' are dropped; text is captured only after a start tag.
                if(currentChar == '<')
                {
                    self = this;
                    next = 1;
                    self.state = next;
                }
                break;
            case 1:
                if(currentChar == '?')
                {
                    // '<?' opens a prolog node only while inElement is false; once an element has
                    // started, the '?' is consumed with no effect.
                    if(!inElement)
                    {
                        currentNode = new XmlElement(currentNode);
                        self = this;
                        next = 2;
                        self.state = next;
                    }
                    break;
                }
                if(currentChar == '/')
                {
                    self = this;
                    next = 19;
                    self.state = next;
                    break;
                }
                if(isAlpha != 0)
                {
                    // The new node takes the current one as argument and is left later through its
                    // parent field, so currentNode follows the innermost open element. The letter
                    // is not consumed and is read again as the start of the name.
                    currentNode = new XmlElement(currentNode);
                    inElement = true;
                    state = 2;
                    ok = false;
                }
                break;
            case 2:
                mode = 2;
                bufferTarget = 0;
                self = this;
                next = 3;
                self.state = next;
                break;
            case 3:
                mode = 5;
                self = this;
                next = 17;
                self.state = next;
                break;
            case 4:
                mode = 2;
                bufferTarget = 1;
                self = this;
                next = 18;
                self.state = next;
                break;
            case 6:
                if(currentChar == '=')
                {
                    self = this;
                    next = 7;
                    self.state = next;
                    break;
                }
                self = this;
                next = 3;
                self.state = next;
                ok = false;
                break;
            case 7:
                mode = 5;
                self = this;
                next = 8;
                self.state = next;
                break;
            case 8:
            {
                XmlParser other;
                int nextMode;
                // An opening quote is consumed and picks mode 3 for single or 4 for double quotes;
                // any other character starts an unquoted value read like a name, ending at
                // whitespace, '=', '>' or '/'.
                if(currentChar == '\'')
                {
                    other = this;
                    nextMode = 3;
                } else
                if(currentChar == '"')
                {
                    other = this;
                    nextMode = 4;
                } else
                {
                    other = this;
                    nextMode = 2;
                }
                other.mode = nextMode;
                bufferTarget = 2;
                self = this;
                next = 3;
                self.state = next;
                break;
            }
            case 12:
                if(currentChar == '>')
                {
                    (new StringBuffer()).append("XML_PARSER : END PROLOG - ").append(currentNode.toString()).toString();
                    // The prolog node is left by moving to its parent, with no handler call for
                    // it.
                    currentNode = currentNode.parent;
                    self = this;
                    next = 13;
                    self.state = next;
                }
                break;
            case 13:
                mode = 1;
                bufferTarget = 3;
                self = this;
                next = 0;
                self.state = next;
                break;
            case 14:
                if(currentChar == '>')
                {
                    (new StringBuffer()).append("XML_PARSER : END BASIC ELEMENT - ").append(currentNode.toString()).toString();
                    // A self-closing tag gets onNodeEnd without any onStreamStart.
                    handler.onNodeEnd(currentNode);
                    currentNode = currentNode.parent;
                    self = this;
                    next = 0;
                    self.state = next;
                }
                break;
            case 17:
                if(currentChar == '?')
                {
                    self = this;
                    next = 12;
                    self.state = next;
                    break;
                }
                if(currentChar == '>')
                {
                    // Called for every start tag closed by '>', before its content is read, not
                    // only the stream root.
                    handler.onStreamStart(currentNode);
                    self = this;
                    next = 13;
                    self.state = next;
                    break;
                }
                if(currentChar == '/')
                {
                    self = this;
                    next = 14;
                    self.state = next;
                    break;
                }
                // Any other character begins an attribute name and is read again in state 4.
                state = 4;
                ok = false;
                break;
            case 18:
                mode = 5;
                self = this;
                next = 6;
                self.state = next;
                break;
            case 19:
                // The name after '</' is read with bufferTarget 0, so it is written into the open
                // node's tagName; it is not compared with the opening name.
                mode = 2;
                bufferTarget = 0;
                self = this;
                next = 20;
                self.state = next;
                break;
            case 20:
                if(currentChar == '>')
                {
                    handler.onNodeEnd(currentNode);
                    currentNode = currentNode.parent;
                    self = this;
                    next = 0;
                    self.state = next;
                }
                break;
            default:
                break;
        }
        // After switching to mode 2, 1 or 5 the character is not consumed, so that routine reads
        // the same character next.
        if(((mode == 2 ? 1 : 0) | (mode == 1 ? 1 : 0) | (mode == 5 ? 1 : 0)) != 0)
        {
            ok = false;
        }
        return ok;
    }

    private boolean stepText()
    {
        boolean ok = false;
        // Text ends at '<', which is not consumed and goes back to stepTag; each flush replaces
        // the node's text, so text before a child tag is stored on the parent.
        if(currentChar == '<')
        {
            flushToken();
            textBuffer = new StringBuffer();
            mode = 0;
        } else
        {
            textBuffer.append(currentChar);
            ok = true;
        }
        return ok;
    }

    private boolean stepName()
    {
        boolean ok = false;
        // The ending character is not consumed, so stepTag can act on '=', '>' or '/'.
        if(((currentChar == ' ' ? 1 : 0) | (currentChar == '\n' ? 1 : 0) | (currentChar == '\r' ? 1 : 0) | (currentChar == '\t' ? 1 : 0) | (currentChar == '=' ? 1 : 0) | (currentChar == '>' ? 1 : 0) | (currentChar == '/' ? 1 : 0)) != 0)
        {
            flushToken();
            textBuffer = new StringBuffer();
            mode = 0;
        } else
        {
            textBuffer.append(currentChar);
            ok = true;
        }
        return ok;
    }

    private boolean stepValue()
    {
        if(escaped)
        {
            textBuffer.append(currentChar);
            escaped = false;
            return true;
        }
        if(currentChar == '\\')
        {
            escaped = true;
            return true;
        }
        // Only the quote that opened the value closes it, so a double quote inside a single-quoted
        // value is kept; the closing quote is consumed.
        if(((currentChar == '\'' && mode == 3 ? 1 : 0) | (currentChar == '"' && mode == 4 ? 1 : 0)) != 0)
        {
            flushToken();
            textBuffer = new StringBuffer();
            mode = 0;
            return true;
        } else
        {
            textBuffer.append(currentChar);
            return true;
        }
    }

    private boolean stepSpace()
    {
        boolean ok = false;
        if(((currentChar == ' ' ? 1 : 0) | (currentChar == '\n' ? 1 : 0) | (currentChar == '\t' ? 1 : 0) | (currentChar == '\r' ? 1 : 0)) != 0)
        {
            ok = true;
        } else
        {
            // The first non-whitespace character is not consumed and goes back to stepTag.
            mode = 0;
        }
        return ok;
    }

    private void flushToken()
    {
        String token = decodeUtf8(textBuffer.toString());
        // Tokens read while no node is open, such as text before the first element, are dropped.
        if(currentNode == null)
        {
            return;
        }
        switch (bufferTarget)
        {
            case 0:
                currentNode.tagName = token;
                break;
            case 1:
                attributeName = token;
                currentNode.attributes.put(token, "");
                break;
            case 2:
                currentNode.attributes.put(attributeName, token);
                break;
            case 3:
                if(currentNode != null)
                {
                    // Only element text goes through Codec.xmlUnescape; names and attribute values
                    // are stored after UTF-8 decoding alone.
                    currentNode.text = Codec.xmlUnescape(token);
                }
                break;
        }
    }

    /**
     * Treats each char as one UTF-8 byte and rebuilds the characters; any sequence it cannot
     * decode returns the input unchanged. Chars 0xC3, 0xA9 pass the two-byte lead test, giving
     * 0xC3 & 0x1F = 3, then 3 << 6 | 0x29 = 0xE9, 'é'.
     */
    private static String decodeUtf8(String s)
    {
        StringBuffer buffer = new StringBuffer();
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            if(chars[i] < '\u0080')
            {
                buffer.append(chars[i]);
            } else
            {
                // Lead values above 0xEF (octal 357) return the input unchanged; only one- to
                // three-byte sequences are decoded.
                if(chars[i] > '\357')
                {
                    return s;
                }
                char ch;
                int extra;
                if(((ch = chars[i]) | 0xe0) == ch)
                {
                    extra = 2;
                } else
                if((ch | 0xc0) == ch)
                {
                    extra = 1;
                } else
                {
                    return s;
                }
                // The mask keeps the payload bits of the lead: 0x1F for a two-byte lead, 0x0F for
                // a three-byte one.
                char decoded = (char)(ch & (1 << 6 - extra) - 1);
                for(int k = 0; k < extra; k++)
                {
                    i++;
                    // A truncated sequence or a continuation above 0xBF (octal 277) also returns
                    // the input unchanged.
                    if(i == chars.length || chars[i] > '\277')
                    {
                        return s;
                    }
                    decoded = (char)(decoded << 6 | chars[i] & 0x3f);
                }
                buffer.append(decoded);
            }
        }
        return buffer.toString();
    }
}
