/*
 * Caches every line of a template reader in order, so callers can read the template by index and
 * size.
 */
package com.fenrevia.storypad.objects;

import java.io.BufferedReader;
import java.util.Vector;

import org.jpedal.utils.LogWriter;

public class OutputTemplate {

    /**holds cached template lines*/
    private Vector story_template_file=new Vector();

    public OutputTemplate(){}

    public final int getTemplateSize(){
        return story_template_file.size();
    }

    /**
     * i must be from 0 to getTemplateSize()-1; otherwise Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String getTemplateLineAt(int i){
        return (String) story_template_file.elementAt(i);
    }

    public final void cacheTemplate(BufferedReader inTemplate){

        String aLine="";

        // Each call replaces the cache, so the earlier template is dropped and a null reader
        // leaves it empty.
        story_template_file=new Vector();

        //read template
        if(inTemplate!=null){

            while (true){

                try {
                    aLine = inTemplate.readLine();
                } catch (Exception e) {
                    LogWriter.writeLog("Exception "+e+" reading line in template file");
                    // A read failure ends caching early and keeps the lines already read.
                    aLine=null;
                }


                if(aLine==null){
                   try{
                       inTemplate.close();
                   }catch(Exception e){
                       LogWriter.writeLog("Exception "+e+" closing template");
                   }
                   return;

                }else
                    story_template_file.addElement(aLine);

            }
        }
    }
}
