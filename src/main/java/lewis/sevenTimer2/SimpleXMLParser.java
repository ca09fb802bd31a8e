/*
 * Reads XML with a SAX parser and turns each element whose local name matches the requested root
 * element into one Hashtable of child-name to text, collected in order into a list that getResults
 * returns. Both parseData overloads reset the results and root name, set this object as the
 * content handler, and parse; startElement, characters and endElement then build each record
 * through the shared _result, _currentElement and _inElement state. Parse and I/O errors are only
 * logged, so the list keeps whatever records were completed before the failure.
 */
package lewis.sevenTimer2;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleXMLParser extends DefaultHandler
{
	private ArrayList<Hashtable<String, String>> _results;
	private String _rootElement;
	private Hashtable<String, String> _result;
	private String _currentElement;
	private boolean _inElement = false;

	public ArrayList<Hashtable<String, String>> getResults()
	{
		return _results;
	}

	/**
	 * Reads from a stream the caller supplies and leaves closing it to the caller, unlike the URL
	 * overload.
	 */
	public void parseData(InputStream i_stream, String i_rootElement)
	{
		try
		{
			_results = new ArrayList<Hashtable<String, String>>();
			_rootElement = i_rootElement;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespace awareness on, startElement and endElement receive local names, and
			// the root-element comparisons rely on those names.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			/* Do not resolve external entities */
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(this);
			InputSource inputSource = new InputSource(i_stream);
			// Forces UTF-8 decoding of the bytes whatever encoding the document itself declares.
			inputSource.setEncoding("UTF-8");
			xr.parse(inputSource);
		}
		catch (IOException e)
		{
			Log.e("SimpleXmlParser", e.toString());
		}
		catch (SAXException e)
		{
			Log.e("SimpleXmlParser", e.toString());
		}
		catch (ParserConfigurationException e)
		{
			Log.e("SimpleXmlParser", e.toString());
		}
	}

	public void parseData(URL i_url, String i_rootElement)
	{
		try
		{
			_results = new ArrayList<Hashtable<String, String>>();
			_rootElement = i_rootElement;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			/* Do not resolve external entities */
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(this);
			InputSource inputSource = new InputSource(i_url.openStream());
			inputSource.setEncoding("UTF-8");
			try
			{
				xr.parse(inputSource);
			}
			finally
			{
				// Closes the opened URL stream even when parse throws, before the exception
				// reaches the catch blocks below.
				inputSource.getByteStream().close();
			}
		}
		catch (IOException e)
		{
			Log.e("SimpleXmlParser", e.toString());
		}
		catch (SAXException e)
		{
			Log.e("SimpleXmlParser", e.toString());
		}
		catch (ParserConfigurationException e)
		{
			Log.e("SimpleXmlParser", e.toString());
		}
	}

	@Override
	public void startElement(String i_uri, String i_localName, String i_qName,
			Attributes i_attributes)
	{
		_currentElement = i_localName;
		if (i_localName != null && i_localName.equals(_rootElement))
		{
			_result = new Hashtable<String, String>();
			_inElement = true;
		}
	}

	@Override
	public void characters(char[] i_ch, int i_start, int i_length)
	{
		// Only text inside a record's child elements is kept; after any end tag _currentElement is
		// empty, so whitespace between children fails the length check and is dropped.
		if (_inElement && _currentElement.length() > 0
				&& !_currentElement.equals(_rootElement))
		{
			// SAX may deliver one text node in several chunks, so text is appended to an existing
			// entry; a child name repeated in one record likewise joins its texts, e.g. two
			// <a>x</a><a>y</a> give "xy".
			if (_result.containsKey(_currentElement))
			{
				_result.put(_currentElement, _result.get(_currentElement)
						+ String.valueOf(i_ch, i_start, i_length));
			}
			else
			{
				_result.put(_currentElement,
						String.valueOf(i_ch, i_start, i_length));
			}
		}
	}

	@Override
	public void endElement(String i_uri, String i_localName, String i_qName)
	{
		_currentElement = "";
		if (i_localName != null && i_localName.equals(_rootElement))
		{
			// The finished record joins the list only on the matching end tag, so a record cut off
			// by a parse error is not added.
			_results.add(_result);
			_inElement = false;
		}
	}
}
