package app.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopier {


    /**
     * This copies src to dst in 1024-byte blocks and overwrites dst. An IOException is printed and
     * the result is false, so the caller can tell a failed or partial copy from a successful one.
     */
    public static boolean copyFile( File src, File dst )
    {
        FileInputStream  fis = null;
        FileOutputStream fos = null;
        try
        {
            fis = new FileInputStream( src );
            try
            {
                fos = new FileOutputStream( dst );

                byte[] buf = new byte[1024];
                int i = 0;
                while( ( i = fis.read( buf ) ) != -1 )
                {
                    fos.write( buf, 0, i );
                }
            }
            catch( IOException ex ){
                ex.printStackTrace();
                return false;
            }
            finally
            {
                // fis is always non-null here, because it was opened before this inner try.
                if( fis != null ) {
                    try{
                        fis.close();
                    }catch ( IOException ee){
                        ee.printStackTrace();
                    }
                }
                if( fos != null ) {
                    try{
                        fos.close();
                    }catch ( IOException ee){
                        ee.printStackTrace();
                    }
                }
            }
        }
        catch( IOException ex ){
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
